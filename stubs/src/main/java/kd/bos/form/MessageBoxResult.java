/* Stand-in for the host platform (kd.bos): only what the project's code calls. */
package kd.bos.form;

public enum MessageBoxResult { Yes, No, Cancel }
