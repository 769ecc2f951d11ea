package com.coder.approval_workflow;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;

@SpringBootApplication
@EnableFeignClients
@EnableDiscoveryClient
public class ApprovalWorkflowApplication {

	public static void main(String[] args) {
		SpringApplication.run(ApprovalWorkflowApplication.class, args);
	}

}
