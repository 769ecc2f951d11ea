/*
 * Feign client that updates a document's status in the spare entry service, reached at its own
 * fixed localhost port 8312 rather than 8300, with the id in three path segments.
 */
package com.coder.approval_workflow.client;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "spare-entry-microservice", url = "http://localhost:8312")
public interface SpareEntryClient {

    @PutMapping("/spare_entry_service/update-status/{prefix}/{year}/{code}")
    String updateStatus(
            @PathVariable String prefix,
            @PathVariable String year,
            @PathVariable String code,
            @RequestParam String status);
}
