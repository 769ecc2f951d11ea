package com.coder.approval_workflow.dto;

import lombok.Data;

/**
 * Lombok generates accessors, equals and hashCode over all three fields.
 */
@Data
public class WorkflowRequestDTO {

    // Existing domain document ID
    private String documentId;

    // Type of document being approved
    private String documentType;

    // Employee who has raised this request
    private String documentFrom;
}
