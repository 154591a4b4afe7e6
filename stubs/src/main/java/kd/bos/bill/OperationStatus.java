/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
