/*
 * Exposes the approval workflow over REST under one base path, passing each request straight to
 * WorkflowService with no checks or transformation of its own. One POST runs a workflow action
 * described by a WorkflowProcessDTO, and two GETs read workflow records, either by employee and
 * approval status or by document id.
 */
package com.coder.approval_workflow.controller;

import com.coder.approval_workflow.dto.WorkflowProcessDTO;
import com.coder.approval_workflow.dto.WorkflowResponseDTO;
import com.coder.approval_workflow.model.WorkflowEntity;
import com.coder.approval_workflow.service.WorkflowService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/approval_workflow_service")
public class WorkflowController {

    @Autowired
    private WorkflowService workflowService;

    // MAIN WORKFLOW PROCESSING API
    @PostMapping("/process")
    public WorkflowResponseDTO processWorkflow(@RequestBody WorkflowProcessDTO dto) {
        return workflowService.processWorkflow(dto);
    }

    // INBOX API
    // Filtered by employee and approval status
    @GetMapping("/inbox/{employeeId}/{approvalStatus}")
    public List<WorkflowEntity> getInbox(
            @PathVariable String employeeId,
            @PathVariable String approvalStatus) {

        return workflowService.getInbox(employeeId, approvalStatus);
    }

    // GET WORKFLOW BY DOCUMENT ID
    @GetMapping("/by-document-id/{documentId}")
    public WorkflowEntity getByDocumentId(@PathVariable String documentId) {
        // A document id like prefix/year/code fits this single path segment only if its slashes
        // arrive encoded as %2F, which the connector setting in the application class lets
        // through.
        return workflowService.getByDocumentId(documentId);
    }
}
