/*
 * Spring Boot integration tests that drive WorkflowController through its CREATE and PROCESS
 * actions, with every outside client replaced by a Mockito mock. Before each test, a three-level
 * reporting line (employee to manager to head, head to an empty id) is stubbed on the mocked
 * employee client under ids unique to that test. Tests then create a document, act on its entries,
 * and check three things: the rows in WorkflowRepository, the pending inboxes, and which module
 * client received a status update. Most tests call the controller directly, while two go over HTTP
 * through TestRestTemplate on the random port.
 */
package com.coder.approval_workflow;

import com.coder.approval_workflow.client.AssetAllocationClient;
import com.coder.approval_workflow.client.AssetBoughtClient;
import com.coder.approval_workflow.client.AssetReplacementClient;
import com.coder.approval_workflow.client.AssetReturnClient;
import com.coder.approval_workflow.client.CallLoggingClient;
import com.coder.approval_workflow.client.EmployeeClient;
import com.coder.approval_workflow.client.SpareEntryClient;
import com.coder.approval_workflow.controller.WorkflowController;
import com.coder.approval_workflow.dto.WorkflowProcessDTO;
import com.coder.approval_workflow.dto.WorkflowResponseDTO;
import com.coder.approval_workflow.model.EmployeeHierarchy;
import com.coder.approval_workflow.model.WorkflowEntity;
import com.coder.approval_workflow.repository.WorkflowRepository;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.domain.Example;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WorkflowControllerTest {

    // Ids of this run, so that a second run on the same database finds none of the first run's entries
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Static because JUnit creates a new test instance for each test method, so an instance
     * counter would restart at zero; with RUN "abc" the tests get ids "abc-1", "abc-2" and so on.
     */
    private static int count;

    @Autowired
    private WorkflowController controller;

    @Autowired
    private WorkflowRepository repository;

    @Autowired
    private TestRestTemplate rest;

    /**
     * Each mock replaces the matching bean in the Spring context and is reset after every test, so
     * calls recorded in one test do not leak into another test's verify or verifyNoInteractions.
     */
    @MockitoBean
    private EmployeeClient employeeClient;

    @MockitoBean
    private AssetAllocationClient allocationClient;

    @MockitoBean
    private AssetReturnClient returnClient;

    @MockitoBean
    private AssetReplacementClient replacementClient;

    @MockitoBean
    private CallLoggingClient callClient;

    @MockitoBean
    private AssetBoughtClient boughtClient;

    @MockitoBean
    private SpareEntryClient spareClient;

    /**
     * Per-test ids filled in by reportingLine; employee, manager and head are the id prefixed with
     * E, M and H.
     */
    private String id;
    private String employee;
    private String manager;
    private String head;

    @BeforeEach
    void reportingLine() {
        // Pre-increment gives the first test of a run the suffix 1.
        id = RUN + "-" + ++count;
        employee = "E" + id;
        manager = "M" + id;
        head = "H" + id;
        reportsTo(employee, manager);
        reportsTo(manager, head);
        // The head's empty manager id ends the chain: approving at the head closes the workflow,
        // and creating a document as the head fails.
        reportsTo(head, "");
    }

    @Test
    void createSendsTheDocumentToTheReportingManager() {
        WorkflowResponseDTO response = create(employee, documentId("CL"), "CALL_LOGGING");

        assertThat(response.getApprovalStatus()).isEqualTo("Pending");
        WorkflowEntity entry = repository.findById(response.getDocumentFlowId()).orElseThrow();
        assertThat(entry.getApprovedBy()).isEqualTo(manager);
        assertThat(entry.getSendDocumentTo()).isEqualTo(manager);
        assertThat(entry.getWorkflowStage()).isEqualTo(1);
        assertThat(entry.getFlowStatus()).isEqualTo("InProcess");
    }

    @Test
    void createFailsWithoutReportingManager() {
        String documentId = documentId("CL");

        assertThatThrownBy(() -> create(head, documentId, "CALL_LOGGING"))
                .hasMessage("Reporting manager not found for : " + head);
        // This id is never stubbed, so the mock returns null for it, and the test expects the same
        // error as for an empty manager.
        assertThatThrownBy(() -> create("unknown" + id, documentId, "CALL_LOGGING"))
                .hasMessage("Reporting manager not found for : unknown" + id);
        // Neither failed create may leave a row behind for the document.
        assertThat(entries(documentId)).isEmpty();
    }

    @Test
    void forwardReachesTheEmployeeItIsSentTo() {
        Long flowId = create(employee, documentId("CL"), "CALL_LOGGING").getDocumentFlowId();
        String colleague = "X" + id;

        // The colleague appears nowhere in the stubbed hierarchy; forwarding goes to whatever id
        // is sent, not to the next manager.
        WorkflowResponseDTO response = act(flowId, manager, "FORWARD", colleague);

        assertThat(response.getApprovalStatus()).isEqualTo("FORWARDED");
        assertThat(controller.getInbox(colleague, "Pending"))
                .extracting(WorkflowEntity::getDocumentFlowId).containsExactly(response.getDocumentFlowId());
        // Once forwarded, the manager's entry no longer counts as a pending item in the manager's
        // inbox.
        assertThat(controller.getInbox(manager, "Pending")).isEmpty();
    }

    @Test
    void approvePassesTheDocumentToTheNextManager() {
        Long flowId = create(employee, documentId("AA"), "ASSET_ALLOCATION").getDocumentFlowId();

        WorkflowResponseDTO response = act(flowId, manager, "APPROVE", null);

        assertThat(response.getApprovalStatus()).isEqualTo("Pending");
        WorkflowEntity next = repository.findById(response.getDocumentFlowId()).orElseThrow();
        assertThat(next.getApprovedBy()).isEqualTo(head);
        assertThat(next.getWorkflowStage()).isEqualTo(2);
        // Approving adds a new stage-2 entry that links back to the approved one, and the old
        // entry stops being the latest.
        assertThat(next.getPreviousFlowId()).isEqualTo(flowId);
        assertThat(repository.findById(flowId).orElseThrow().getIsLatest()).isEqualTo("no");
        // No module service is told anything while approvers remain above in the chain.
        verifyNoInteractions(allocationClient);
    }

    @Test
    void finalApproveClosesTheChainAndTellsTheDocumentsService() {
        String documentId = documentId("CL");
        Long flowId = create(employee, documentId, "CALL_LOGGING").getDocumentFlowId();
        Long headFlowId = act(flowId, manager, "APPROVE", null).getDocumentFlowId();

        // The head reports to an empty id, so this approval is the last step of the chain.
        WorkflowResponseDTO response = act(headFlowId, head, "APPROVE", null);

        assertThat(response.getApprovalStatus()).isEqualTo("Approved");
        assertThat(entries(documentId)).hasSize(2).allSatisfy(entry -> {
            assertThat(entry.getApprovalStatus()).isEqualTo("Approved");
            assertThat(entry.getFlowStatus()).isEqualTo("Approved");
        });
        // The document id "CL/2024/<id>" reaches the module client split into prefix, year and
        // code, followed by the final status.
        verify(callClient).updateStatus("CL", "2024", id, "Approved");
        for (String approvalStatus : List.of("REJECT", "FORWARD")) {
            // The manager argument only matters for FORWARD; both actions must fail on the closed
            // entry before that matters.
            assertThatThrownBy(() -> act(headFlowId, head, approvalStatus, manager))
                    .hasMessage("Workflow already closed");
        }
    }

    @Test
    void onlyTheAssignedApproverActsOnTheLatestEntry() {
        Long flowId = create(employee, documentId("CL"), "CALL_LOGGING").getDocumentFlowId();

        assertThatThrownBy(() -> act(flowId, head, "APPROVE", null))
                .hasMessage("Workflow not assigned to : " + head);
        // After this approval, flowId is no longer the latest entry, so even its own approver gets
        // the not-assigned error.
        act(flowId, manager, "APPROVE", null);
        assertThatThrownBy(() -> act(flowId, manager, "REJECT", null))
                .hasMessage("Workflow not assigned to : " + manager);
        verifyNoInteractions(callClient);
    }

    @Test
    void aFailedStepLeavesTheEntryWaitingForItsApprover() {
        Long flowId = create(employee, documentId("CL"), "CALL_LOGGING").getDocumentFlowId();
        // "APPROVED" is not one of the actions, unlike "APPROVE"; the test expects it to be
        // refused with nothing moved, since the next line still approves the same entry.
        assertThatThrownBy(() -> act(flowId, manager, "APPROVED", null))
                .hasMessage("Unknown approval status : APPROVED");
        Long headFlowId = act(flowId, manager, "APPROVE", null).getDocumentFlowId();
        // Makes the final call to the call-logging service fail, to check what the failed approval
        // leaves behind.
        when(callClient.updateStatus("CL", "2024", id, "Approved")).thenThrow(new RuntimeException("unreachable"));

        assertThatThrownBy(() -> act(headFlowId, head, "APPROVE", null)).hasMessage("unreachable");
        // Despite the failed notification, the head's entry must still be waiting for the head.
        assertThat(controller.getInbox(head, "Pending"))
                .extracting(WorkflowEntity::getDocumentFlowId).containsExactly(headFlowId);
    }

    @ParameterizedTest
    @CsvSource({"CALL_LOGGING, CL", "ASSET_ALLOCATION, AA", "ASSET_RETURN, AR",
            "ASSET_REPLACEMENT, AP", "SPARE_ENTRY, SE", "ASSET_BOUGHT, AB"})
    void rejectClosesTheChainAndTellsOnlyTheDocumentsOwnService(String documentType, String prefix) {
        String documentId = documentId(prefix);
        Long flowId = create(employee, documentId, documentType).getDocumentFlowId();

        WorkflowResponseDTO response = act(flowId, manager, "REJECT", null);

        assertThat(response.getApprovalStatus()).isEqualTo("Rejected");
        // Two rows exist: the created entry and the one added by the rejection.
        assertThat(entries(documentId)).hasSize(2).allSatisfy(entry -> {
            assertThat(entry.getApprovalStatus()).isEqualTo("Rejected");
            assertThat(entry.getFlowStatus()).isEqualTo("Rejected");
        });
        // Checks the recorded call arguments of every module client. The client for this document
        // type must have exactly one call with prefix, "2024", id and "Rejected"; every other
        // client must have none.
        moduleClients().forEach((type, client) -> assertThat(mockingDetails(client).getInvocations())
                .extracting(invocation -> List.of(invocation.getArguments()))
                .as(type)
                .isEqualTo(type.equals(documentType)
                        ? List.of(List.of(prefix, "2024", id, "Rejected"))
                        : List.of()));
    }

    @Test
    void backSendsTheDocumentToTheInitiatorWithoutTellingItsService() {
        String documentId = documentId("AR");
        Long flowId = create(employee, documentId, "ASSET_RETURN").getDocumentFlowId();

        WorkflowResponseDTO response = act(flowId, manager, "BACK", null);

        assertThat(response.getApprovalStatus()).isEqualTo("Back");
        assertThat(repository.findById(response.getDocumentFlowId()).orElseThrow().getSendDocumentTo())
                .isEqualTo(employee);
        assertThat(entries(documentId)).hasSize(2)
                .allSatisfy(entry -> assertThat(entry.getFlowStatus()).isEqualTo("Back"));
        // Sending back is not a final decision, so no module service may be called.
        moduleClients().values().forEach(client -> verifyNoInteractions(client));
    }

    @Test
    void inboxListsOnlyTheLatestEntriesWaitingForTheEmployee() {
        Long waiting = create(employee, documentId("SE"), "SPARE_ENTRY").getDocumentFlowId();
        Long approved = create(employee, documentId("AB"), "ASSET_BOUGHT").getDocumentFlowId();
        Long passedOn = act(approved, manager, "APPROVE", null).getDocumentFlowId();

        // The approved document's first entry is no longer latest, so only the untouched spare
        // entry stays in the manager's inbox.
        assertThat(controller.getInbox(manager, "Pending"))
                .extracting(WorkflowEntity::getDocumentFlowId).containsExactly(waiting);
        assertThat(controller.getInbox(head, "Pending"))
                .extracting(WorkflowEntity::getDocumentFlowId).containsExactly(passedOn);
    }

    @Test
    void latestEntryIsFetchedByItsEncodedDocumentId() {
        String documentId = documentId("CL");
        Long flowId = create(employee, documentId, "CALL_LOGGING").getDocumentFlowId();
        Long latest = act(flowId, manager, "APPROVE", null).getDocumentFlowId();

        // The document id contains slashes, so they are sent as %2F to keep the id one path
        // segment; passing a ready URI skips template expansion, so the encoding reaches the
        // server as written.
        WorkflowEntity entry = rest.getForObject(URI.create(rest.getRootUri()
                + "/approval_workflow_service/by-document-id/" + documentId.replace("/", "%2F")), WorkflowEntity.class);

        // The lookup returns the stage-2 entry made by the approval, not the one from create.
        assertThat(entry.getDocumentFlowId()).isEqualTo(latest);
        assertThat(entry.getDocumentId()).isEqualTo(documentId);
    }

    @Test
    void unknownFlowIsReportedToTheCaller() {
        WorkflowProcessDTO dto = new WorkflowProcessDTO();
        dto.setAction("PROCESS");
        // No entry has a negative id, so the controller cannot find the flow.
        dto.setDocumentFlowId(-1L);
        dto.setApprovedBy(manager);
        dto.setApprovalStatus("APPROVE");

        ResponseEntity<String> response = rest.postForEntity("/approval_workflow_service/process", dto, String.class);

        // The controller's failure is expected to reach an HTTP caller as a 500 whose body carries
        // the message.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(response.getBody()).contains("Workflow Not Found");
    }

    /**
     * Stubs the hierarchy lookup for this one id only; any other id gets the mock's default null.
     */
    private void reportsTo(String employeeId, String managerId) {
        EmployeeHierarchy hierarchy = new EmployeeHierarchy();
        hierarchy.setTEmpno(employeeId);
        hierarchy.setTReportto(managerId);
        when(employeeClient.getHierarchy(employeeId)).thenReturn(hierarchy);
    }

    /**
     * With prefix "CL" and id "abc-1" this gives "CL/2024/abc-1"; the fixed year matches the
     * "2024" expected in the status-update checks.
     */
    private String documentId(String prefix) {
        return prefix + "/2024/" + id;
    }

    /**
     * No approver is set; the test expects the controller to find the first approver through the
     * employee client's hierarchy of the initiator.
     */
    private WorkflowResponseDTO create(String from, String documentId, String documentType) {
        WorkflowProcessDTO dto = new WorkflowProcessDTO();
        dto.setAction("CREATE");
        dto.setDocumentId(documentId);
        dto.setDocumentType(documentType);
        dto.setDocumentFrom(from);
        return controller.processWorkflow(dto);
    }

    /**
     * sendTo is only used by FORWARD, and callers pass null for the other actions; the comment is
     * filled only so the DTO carries one.
     */
    private WorkflowResponseDTO act(Long flowId, String approver, String approvalStatus, String sendTo) {
        WorkflowProcessDTO dto = new WorkflowProcessDTO();
        dto.setAction("PROCESS");
        dto.setDocumentFlowId(flowId);
        dto.setApprovedBy(approver);
        dto.setApprovalStatus(approvalStatus);
        dto.setApproverComment(approvalStatus + " by " + approver);
        dto.setSendToEmployee(sendTo);
        return controller.processWorkflow(dto);
    }

    /**
     * Query by example over the repository, narrowing by the document id set on the probe, so
     * every entry of one document is returned whatever its stage.
     */
    private List<WorkflowEntity> entries(String documentId) {
        WorkflowEntity probe = new WorkflowEntity();
        probe.setDocumentId(documentId);
        return repository.findAll(Example.of(probe));
    }

    /**
     * The keys are the same document-type strings that create passes, which lets a test match a
     * type to the client that should be told of its outcome.
     */
    private Map<String, Object> moduleClients() {
        return Map.of("CALL_LOGGING", callClient, "ASSET_ALLOCATION", allocationClient,
                "ASSET_RETURN", returnClient, "ASSET_REPLACEMENT", replacementClient,
                "SPARE_ENTRY", spareClient, "ASSET_BOUGHT", boughtClient);
    }
}
