/*
 * Runs a document's approval as a chain of WorkflowEntity rows linked by previousFlowId, where the
 * row flagged isLatest "yes" is the one awaiting action. processWorkflow either starts a chain at
 * stage 1 for the requester's reporting manager, or loads the row named by documentFlowId. It
 * checks that this row is latest and held by the caller, clears its flag, then forwards, approves,
 * rejects or sends the document back. Approval climbs the reporting hierarchy from EmployeeClient
 * until an approver has no manager. Final approval and rejection rewrite every row's statuses and
 * notify the module client chosen by document type; getInbox and getByDocumentId only read rows.
 */
package com.coder.approval_workflow.serviceImpl;

import com.coder.approval_workflow.client.AssetAllocationClient;
import com.coder.approval_workflow.client.AssetBoughtClient;
import com.coder.approval_workflow.client.AssetReplacementClient;
import com.coder.approval_workflow.client.AssetReturnClient;
import com.coder.approval_workflow.client.CallLoggingClient;
import com.coder.approval_workflow.client.EmployeeClient;
import com.coder.approval_workflow.client.SpareEntryClient;
import com.coder.approval_workflow.dto.WorkflowProcessDTO;
import com.coder.approval_workflow.dto.WorkflowResponseDTO;
import com.coder.approval_workflow.model.EmployeeHierarchy;
import com.coder.approval_workflow.model.WorkflowEntity;
import com.coder.approval_workflow.repository.WorkflowRepository;
import com.coder.approval_workflow.service.WorkflowService;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkflowServiceImpl
        implements WorkflowService {
    @Autowired
    private  WorkflowRepository repository;

    /**
     * Supplies an employee's hierarchy; getTReportto is read as the reporting manager, and a null
     * or blank value marks the top of the chain.
     */
    @Autowired
    private  EmployeeClient employeeClient;

    /**
     * This and the five module clients below are used only by updateModuleStatus, one per document
     * type.
     */
    @Autowired
    private AssetAllocationClient allocationClient;

    @Autowired
    private AssetReturnClient returnClient;

    @Autowired
    private AssetReplacementClient replacementClient;

    @Autowired
    private CallLoggingClient callClient;

    @Autowired
    private AssetBoughtClient boughtClient;

    @Autowired
    private SpareEntryClient spareClient;



    /*
    =====================================
    MAIN WORKFLOW
    =====================================
    */

    @Override
    @Transactional
    public WorkflowResponseDTO
    processWorkflow(
            WorkflowProcessDTO dto){

        WorkflowResponseDTO response =
                new WorkflowResponseDTO();

        /*
        ==============================
        1 CREATE REQUEST
        ==============================
        */

        if(dto.getAction()
                .equalsIgnoreCase(
                        "CREATE")){



            // CREATE is matched ignoring case and needs a reporting manager for the requester;
            // getAction() must be non-null, and any other action falls through to the branches
            // below, which switch on approvalStatus instead.
            EmployeeHierarchy employee =
                    employeeClient.getHierarchy(
                            dto.getDocumentFrom());

            if(employee == null
                    ||
                    employee.getTReportto()==null
                    ||
                    employee.getTReportto().isBlank()){

                throw
                        new RuntimeException(

                                "Reporting manager not found for : "
                                        +dto.getDocumentFrom());

            }

            // Stage 1 row: both approvedBy and sendDocumentTo are the manager, status
            // Pending/InProcess, flagged latest and with no predecessor, so it opens the chain.
            WorkflowEntity entity =
                    new WorkflowEntity();

            entity.setDocumentId(
                    dto.getDocumentId());

            entity.setDocumentType(
                    dto.getDocumentType());

            entity.setDocumentFrom(
                    dto.getDocumentFrom());

            entity.setDocumentDate(
                    LocalDateTime.now());



            entity.setApprovalDate(
                    LocalDateTime.now());

            entity.setApprovalStatus(
                    "Pending");

            entity.setWorkflowStage(1);

            entity.setSendDocumentTo(
                    employee.getTReportto());

            entity.setFlowStatus(
                    "InProcess");

            entity.setApprovedBy(

                    employee.getTReportto()

            );

            entity.setApproverComment("Request Created");

            entity.setIsLatest("yes");

            entity.setPreviousFlowId(null);

            repository.save(entity);

            // The id is read from the instance handed to save, which for a new entity is the
            // instance that gets the generated id.
            response.setDocumentFlowId(
                    entity.getDocumentFlowId());

            response.setApprovalStatus(
                    entity.getApprovalStatus());

            response.setMessage(
                    "Workflow Created");

            return response;
        }

        // ==========================
// OLD RECORD LOGIC START
// ==========================

        WorkflowEntity oldEntity =
                repository.findById(dto.getDocumentFlowId())
                        .orElseThrow(() ->
                                new RuntimeException("Workflow Not Found")
                        );

        // Only the current holder may act: the row must be latest and its approvedBy must match
        // the caller ignoring case, so a row already superseded is refused even for its old
        // approver.
        if (!oldEntity.getIsLatest().equals("yes")
                || !oldEntity.getApprovedBy().equalsIgnoreCase(dto.getApprovedBy())) {

            throw new RuntimeException(
                    "Workflow not assigned to : " + dto.getApprovedBy()
            );
        }

        // Cleared before the action is known; if a later check throws, such as a closed workflow
        // or unknown status, the rollback restores "yes". Final approval sets it back on this same
        // row.
        oldEntity.setIsLatest("no");
        repository.save(oldEntity);


        // FORWARD sends the step to whoever sendToEmployee names, not to the hierarchy; e.g.
        // forwarding a stage-2 row makes a stage-3 row whose previousFlowId is the stage-2 row's
        // id.
        if (dto.getApprovalStatus()
                .equalsIgnoreCase("FORWARD")) {

            //   Already closed
            if (oldEntity.getFlowStatus().equalsIgnoreCase("Approved")
                    || oldEntity.getFlowStatus().equalsIgnoreCase("Rejected")) {

                // Closed means flowStatus Approved or Rejected; a Back row is still open. Running
                // this check after the flag change is covered by the rollback.
                throw new RuntimeException(
                        "Workflow already closed"
                );
            }

            WorkflowEntity next =
                    new WorkflowEntity();

            next.setDocumentId(oldEntity.getDocumentId());
            next.setDocumentType(oldEntity.getDocumentType());
            next.setDocumentFrom(oldEntity.getDocumentFrom());
            // Unlike the other branches, the new row gets a fresh documentDate instead of the
            // previous row's.
            next.setDocumentDate(LocalDateTime.now());

            next.setApprovedBy(dto.getSendToEmployee());
            next.setApprovalDate(LocalDateTime.now());
            next.setApproverComment(dto.getApproverComment());

            next.setApprovalStatus("Pending");

            next.setWorkflowStage(
                    oldEntity.getWorkflowStage() + 1
            );

            next.setSendDocumentTo(dto.getSendToEmployee());

            next.setFlowStatus("InProcess");

            next.setIsLatest("yes");

            next.setPreviousFlowId(oldEntity.getDocumentFlowId());

            repository.save(next);

            response.setDocumentFlowId(next.getDocumentFlowId());
            // Reports the literal "FORWARDED" although the stored approvalStatus is "Pending".
            response.setApprovalStatus("FORWARDED");
            response.setMessage("Forwarded Successfully");

            return response;
        }

        // ==========================
// APPROVE
// ==========================

        if (
                dto.getApprovalStatus()
                        .equalsIgnoreCase("APPROVE")
        ) {

            //   Already closed check
            if (oldEntity.getFlowStatus().equalsIgnoreCase("Approved")
                    || oldEntity.getFlowStatus().equalsIgnoreCase("Rejected")) {

                throw new RuntimeException(
                        "Workflow already closed"
                );
            }

            // The next approver comes from the current approver's own hierarchy, so each approval
            // climbs one manager; the lookup uses the caller's id as given, which matched the row
            // only ignoring case.
            EmployeeHierarchy hierarchy =
                    employeeClient.getHierarchy(
                            dto.getApprovedBy()
                    );

            // 🔥 If reporting manager exists → pass on to the next approver
            if (
                    hierarchy != null
                            && hierarchy.getTReportto() != null
                            && !hierarchy.getTReportto().isBlank()
            ) {

                // A manager exists: a new Pending/InProcess row for that manager at stage+1;
                // nothing closes and no module is notified.
                WorkflowEntity approved =
                        new WorkflowEntity();

                approved.setDocumentId(oldEntity.getDocumentId());
                approved.setDocumentType(oldEntity.getDocumentType());
                approved.setDocumentFrom(oldEntity.getDocumentFrom());
                approved.setDocumentDate(oldEntity.getDocumentDate());

                approved.setApprovedBy(hierarchy.getTReportto());
                approved.setApprovalDate(LocalDateTime.now());
                approved.setApproverComment(dto.getApproverComment());

                approved.setWorkflowStage(
                        oldEntity.getWorkflowStage() + 1
                );

                approved.setSendDocumentTo(hierarchy.getTReportto());

                approved.setApprovalStatus("Pending");   //  Next Approver
                approved.setFlowStatus("InProcess");     //  Not Closed

                approved.setIsLatest("yes");
                approved.setPreviousFlowId(
                        oldEntity.getDocumentFlowId()
                );

                repository.save(approved);

                response.setDocumentFlowId(
                        approved.getDocumentFlowId()
                );
                response.setApprovalStatus(
                        approved.getApprovalStatus()
                );
                response.setMessage("Approved Successfully");

                return response;
            }

            // 🔥 No reporting manager → Final Closure
            oldEntity.setApprovedBy(dto.getApprovedBy());
            // No manager: this approver is last, so the current row is closed in place instead of
            // a new row being inserted. E.g. requester's manager A approves stage 1; A reports to
            // B, giving a stage-2 row; B has no manager, so B's approval turns that stage-2 row
            // into the final Approved row.
            oldEntity.setApprovalDate(LocalDateTime.now());
            oldEntity.setApproverComment(dto.getApproverComment());

            oldEntity.setApprovalStatus("Approved");
            oldEntity.setFlowStatus("Approved");

            // The closed document is addressed back to its requester.
            oldEntity.setSendDocumentTo(
                    oldEntity.getDocumentFrom()
            );

            // Restores the flag cleared above, so the closing row is again the latest and the
            // closed check refuses any further action on it.
            oldEntity.setIsLatest("yes");

            // After this save, the bulk update writes every row of the document, so earlier stages
            // also end up Approved in both status fields.
            repository.save(oldEntity);

            // Close entire chain
            repository.updateAllStatus(
                    oldEntity.getDocumentId(),
                    "Approved",
                    "Approved"
            );

            // Pushes the final status to the owning module. If this call throws an unchecked
            // exception, this transaction's database writes above roll back.
            updateModuleStatus(
                    oldEntity.getDocumentType(),
                    oldEntity.getDocumentId(),
                    "Approved"
            );

            response.setDocumentFlowId(
                    oldEntity.getDocumentFlowId()
            );
            response.setApprovalStatus("Approved");
            response.setMessage("Approved Successfully");

            return response;
        }

// ==========================
// REJECT
// ==========================

        if (
                dto.getApprovalStatus()
                        .equalsIgnoreCase("REJECT")
        ) {

            //   Already closed
            if (oldEntity.getFlowStatus().equalsIgnoreCase("Approved")
                    || oldEntity.getFlowStatus().equalsIgnoreCase("Rejected")) {

                throw new RuntimeException(
                        "Workflow already closed"
                );
            }

            // Reject closes at once, with no hierarchy lookup: the new row is recorded under the
            // rejecting user, addressed to the requester, and Rejected in both status fields.
            WorkflowEntity reject =
                    new WorkflowEntity();

            reject.setDocumentId(oldEntity.getDocumentId());
            reject.setDocumentType(oldEntity.getDocumentType());
            reject.setDocumentFrom(oldEntity.getDocumentFrom());
            reject.setDocumentDate(oldEntity.getDocumentDate());

            reject.setApprovedBy(dto.getApprovedBy());
            reject.setApprovalDate(LocalDateTime.now());
            reject.setApproverComment(dto.getApproverComment());

            reject.setApprovalStatus("Rejected");

            reject.setWorkflowStage(
                    oldEntity.getWorkflowStage() + 1
            );

            reject.setSendDocumentTo(
                    oldEntity.getDocumentFrom()
            );

            reject.setFlowStatus("Rejected");

            reject.setIsLatest("yes");

            reject.setPreviousFlowId(
                    oldEntity.getDocumentFlowId()
            );

            repository.save(reject);

            // Close entire chain
            repository.updateAllStatus(
                    oldEntity.getDocumentId(),
                    "Rejected",
                    "Rejected"
            );

            // Once the bulk update has marked every row Rejected, the owning module is told, as
            // with final approval.
            updateModuleStatus(
                    oldEntity.getDocumentType(),
                    oldEntity.getDocumentId(),
                    "Rejected"
            );

            response.setDocumentFlowId(
                    reject.getDocumentFlowId()
            );
            response.setApprovalStatus("Rejected");
            response.setMessage("Rejected Successfully");

            return response;
        }
        // ==========================
// BACK
// ==========================

        if (
                dto.getApprovalStatus()
                        .equalsIgnoreCase("BACK")
        ) {

            //  Already closed
            if (oldEntity.getFlowStatus().equalsIgnoreCase("Approved")
                    || oldEntity.getFlowStatus().equalsIgnoreCase("Rejected")) {

                throw new RuntimeException(
                        "Workflow already closed"
                );
            }

            // Back returns the document to its requester without closing it: flowStatus Back
            // passes the closed check, so the new latest row can still be acted on by its
            // approvedBy, the user who sent it back.
            WorkflowEntity back =
                    new WorkflowEntity();

            back.setDocumentId(oldEntity.getDocumentId());
            back.setDocumentType(oldEntity.getDocumentType());
            back.setDocumentFrom(oldEntity.getDocumentFrom());
            back.setDocumentDate(oldEntity.getDocumentDate());

            back.setApprovedBy(dto.getApprovedBy());
            back.setApprovalDate(LocalDateTime.now());
            back.setApproverComment(dto.getApproverComment());

            //   BACK status
            back.setApprovalStatus("Back");

            back.setWorkflowStage(
                    oldEntity.getWorkflowStage() + 1
            );

            //  Send back to initiator
            back.setSendDocumentTo(
                    oldEntity.getDocumentFrom()
            );

            back.setFlowStatus("Back");

            back.setIsLatest("yes");

            back.setPreviousFlowId(
                    oldEntity.getDocumentFlowId()
            );

            repository.save(back);

            // 🔥 Mark entire chain as Back
            repository.updateAllStatus(
                    oldEntity.getDocumentId(),
                    "Back",
                    "Back"
            );
            // Every row of the document now reads Back, and unlike approve and reject no module
            // status update is sent.
            response.setDocumentFlowId(
                    back.getDocumentFlowId()
            );
            response.setApprovalStatus("Back");
            response.setMessage("Sent Back Successfully");

            return response;
        }

        // Any other approvalStatus ends here, and the rollback also undoes the isLatest change
        // made above.
        throw new RuntimeException(
                "Unknown approval status : " + dto.getApprovalStatus()
        );
    }

        /**
         * Calls updateStatus on the one client whose type equals documentType exactly, case
         * included; an unmatched type makes no call at all.
         */
        private void updateModuleStatus(
                String documentType,
                String documentId,
                String status) {

            // Needs at least three "/" segments, else ArrayIndexOutOfBoundsException; extra
            // segments are ignored. E.g. "PFX/YR/001" gives prefix "PFX", year "YR" and code
            // "001", while "PFX/YR/" splits to two parts because trailing empty strings are
            // dropped.
            String[] parts = documentId.split("/");

            String prefix = parts[0];
            String year = parts[1];
            String code = parts[2];

            if(documentType.equals("CALL_LOGGING")) {
                callClient.updateStatus(prefix, year, code, status);
            }

            else if(documentType.equals("ASSET_ALLOCATION")){
                allocationClient.updateStatus(prefix, year, code, status);
            }

            else if(documentType.equals("ASSET_RETURN")){
                returnClient.updateStatus(prefix, year, code, status);
            }

            else if(documentType.equals("ASSET_REPLACEMENT")){
                replacementClient.updateStatus(prefix, year, code, status);
            }

            else if(documentType.equals("SPARE_ENTRY")){
                spareClient.updateStatus(prefix, year, code, status);
            }

            else if(documentType.equals("ASSET_BOUGHT")){
                boughtClient.updateStatus(prefix, year, code, status);
            }
        }

    /*
    =====================================
    INBOX
    =====================================
    */

    @Override
    public List<WorkflowEntity>
    getInbox(String employeeId,String status){

        // Only rows currently awaiting action, flagged latest, assigned to this employee, with
        // exactly the given approvalStatus.
        return repository
                .findByApprovedByAndApprovalStatusAndIsLatest(
                        employeeId,
                        status,
                        "yes");

    }

    @Override
    public WorkflowEntity
    getByDocumentId(
            String documentId){

        // Newest row by highest documentFlowId, whether or not it is flagged latest; null when the
        // document has no rows.
        return repository
                .findTopByDocumentIdOrderByDocumentFlowIdDesc(
                        documentId);

    }
}
