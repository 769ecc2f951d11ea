/*
 * Persists WorkflowEntity rows keyed by a Long id through Spring Data JPA, with two derived
 * lookups and one bulk JPQL status update.
 */
package com.coder.approval_workflow.repository;

import com.coder.approval_workflow.model.WorkflowEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface WorkflowRepository
        extends JpaRepository<WorkflowEntity, Long> {

    /**
     * Derived query: rows whose approvedBy, approvalStatus and isLatest all equal the given values
     * exactly.
     */
    List<WorkflowEntity>
    findByApprovedByAndApprovalStatusAndIsLatest(
            String employeeId,
            String approvalStatus,
            String isLatest);

    /**
     * Returns the row with the highest documentFlowId for the document, or null when it has none.
     */
    WorkflowEntity
    findTopByDocumentIdOrderByDocumentFlowIdDesc(
            String documentId);

    @Modifying
    @Transactional
    @Query("""
    UPDATE WorkflowEntity w
    SET w.approvalStatus = :approvalStatus,
        w.flowStatus = :flowStatus
    WHERE w.documentId = :documentId
""")
        void updateAllStatus(
                @Param("documentId") String documentId,
                @Param("approvalStatus") String approvalStatus,
                @Param("flowStatus") String flowStatus
        );
}
