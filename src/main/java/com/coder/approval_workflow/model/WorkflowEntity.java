/*
 * JPA entity mapped to the approval_workflow table. Each row carries its own status, stage and
 * approver fields. Rows can be chained by storing another row's id in previousFlowId. Lombok @Data
 * supplies the accessors, equals, hashCode and toString.
 */
package com.coder.approval_workflow.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "approval_workflow")
public class WorkflowEntity {
	/**
	 * The database assigns this key on insert, so it stays null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long documentFlowId;
	private String documentId;

	private String documentType;

	private String documentFrom;
	private LocalDateTime documentDate;
	private String approvedBy;
	private LocalDateTime approvalDate;
	/**
	 * Sets the column length to 1000 in generated schema, overriding the provider's default string
	 * length.
	 */
	@Column(length = 1000)
	private String approverComment;
	private String approvalStatus;
	private Integer workflowStage;
	private String sendDocumentTo;
	private String flowStatus;
	private String isLatest;

	// id of the preceding flow entry
	private Long previousFlowId;

}
