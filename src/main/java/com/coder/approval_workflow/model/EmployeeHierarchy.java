/*
 * Plain Lombok data holder: @Data generates getters, setters, equals, hashCode and toString for
 * these five string fields.
 */
package com.coder.approval_workflow.model;

import lombok.Data;

@Data
public class EmployeeHierarchy {
	private String tEmpno;
	private String tName;
	private String tDesgno;
	private String tDeptno;
	private String tReportto;
}
