/*
 * Lombok-generated accessors hold one approval decision on a document flow.
 */
package com.coder.approval_workflow.dto;

import lombok.Data;

@Data
public class ApprovalActionDTO {

    private Long documentFlowId;
    private String approvedBy;

    private String approvalStatus;

    private String approverComment;
}
