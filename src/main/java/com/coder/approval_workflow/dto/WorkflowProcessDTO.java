package com.coder.approval_workflow.dto;

import lombok.Data;

/**
 * DTO for handling workflow actions.
 */
@Data
public class WorkflowProcessDTO {

    /**
     * Action type to perform
     */
    private String action;

    // --- Document fields ---
    private String documentId;
    private String documentType;
    private String documentFrom;

    // --- Approval fields ---
    private Long documentFlowId;
    /**
     * Each action uses only some of these fields; omitted ones, documentFlowId included, stay
     * null.
     */
    private String approvedBy;
    private String approvalStatus;
    private String approverComment;

    /** Employee the document is sent to next */
    private String sendToEmployee;
}
