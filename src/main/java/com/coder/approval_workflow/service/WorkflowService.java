/*
 * Declares the workflow operations: apply one action to a document's approval chain, list an
 * approver's latest rows by status, and fetch a document's newest row.
 */
package com.coder.approval_workflow.service;

import com.coder.approval_workflow.dto.WorkflowProcessDTO;
import com.coder.approval_workflow.dto.WorkflowResponseDTO;
import com.coder.approval_workflow.model.WorkflowEntity;

import java.util.List;

public interface WorkflowService {

    WorkflowResponseDTO
    processWorkflow(WorkflowProcessDTO dto);

    List<WorkflowEntity>
    getInbox(String employeeId,String status);

    WorkflowEntity
    getByDocumentId(String documentId);
}
