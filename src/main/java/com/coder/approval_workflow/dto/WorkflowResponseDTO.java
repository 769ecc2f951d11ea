package com.coder.approval_workflow.dto;

import lombok.Data;

/**
 * documentFlowId is a boxed Long and is null whenever the service leaves it unset.
 */
@Data
public class WorkflowResponseDTO {

    // Reference ID of the document flow
    private Long documentFlowId;

    // Status returned after processing
    private String approvalStatus;

    // Human-friendly message
    private String message;
}
