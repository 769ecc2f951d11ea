/*
 * Boots the approval workflow service as a Spring Boot application with Feign clients and service
 * discovery enabled, and adjusts the embedded Tomcat connector so that encoded slashes in request
 * paths are not rejected.
 */
package com.coder.approval_workflow;

import org.apache.tomcat.util.buf.EncodedSolidusHandling;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
@EnableFeignClients
@EnableDiscoveryClient
public class ApprovalWorkflowApplication {

	public static void main(String[] args) {
		SpringApplication.run(ApprovalWorkflowApplication.class, args);
	}

	// Document ids are prefix/year/code: let an encoded slash (%2F) reach the path variable
	@Bean
	public WebServerFactoryCustomizer<TomcatServletWebServerFactory> encodedSlashCustomizer() {
		// Tomcat rejects paths containing %2F by default; pass-through keeps it undecoded so it is
		// not split into extra path segments.
		return factory -> factory.addConnectorCustomizers(connector ->
				connector.setEncodedSolidusHandling(EncodedSolidusHandling.PASS_THROUGH.getValue()));
	}

}
