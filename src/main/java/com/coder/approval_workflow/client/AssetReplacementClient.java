/*
 * Feign client that sets a document's status in the asset replacement service at a fixed localhost
 * port; its parameters carry explicit names, so binding does not depend on method parameter names
 * being available at runtime.
 */
package com.coder.approval_workflow.client;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "asset-replacement-microservice", url = "http://localhost:8300")
public interface AssetReplacementClient {

    @PutMapping("/asset_replacement_service/update-status/{prefix}/{year}/{code}")
    String updateStatus(
            @PathVariable("prefix") String prefix,
            @PathVariable("year") String year,
            @PathVariable("code") String code,
            @RequestParam("status") String status);
}
