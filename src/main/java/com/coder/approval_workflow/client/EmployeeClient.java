/*
 * Feign client that fetches an employee's hierarchy from the employee service with a GET, sending
 * the employee id as a query parameter and mapping the reply into EmployeeHierarchy.
 */
package com.coder.approval_workflow.client;

import com.coder.approval_workflow.model.EmployeeHierarchy;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "employee-service", url = "http://localhost:8305")
public interface EmployeeClient {

    @GetMapping("/employee_service/hierarchy")
    EmployeeHierarchy getHierarchy(@RequestParam String employeeId);
}
