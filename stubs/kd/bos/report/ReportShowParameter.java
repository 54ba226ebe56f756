// Stand-in for the host platform's report show parameters (kd.bos): a report form to open.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
