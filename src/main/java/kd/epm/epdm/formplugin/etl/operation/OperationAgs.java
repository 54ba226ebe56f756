/*
 * Holds the inputs of an ETL task operation: target status, form view and task ids. The view and
 * the loaded objects are transient, so a serialized copy keeps only the ids and the status, and
 * reloads the tasks from the ids.
 */
package kd.epm.epdm.formplugin.etl.operation;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class OperationAgs implements Serializable {

	private transient DynamicObject[] objects;
	private ETLStatusEnum status;
	private transient IFormView formView;
	private List<Object> objIds;

	public DynamicObject[] getObjects() {
		// Loads once and caches the result. With no ids set it caches an empty array, so ids set
		// after the first call are never loaded.
		if (this.objects == null) {
			if (objIds != null) {
				this.objects = BusinessDataServiceHelper
					.load(objIds.toArray(), MetadataServiceHelper.getDataEntityType("epdm_etl_task"));
			} else {
				this.objects = new DynamicObject[]{};
			}
		}
		return this.objects;
	}

	public void setObjIds(List<Object> objIds) {
		this.objIds = objIds;
	}

	public ETLStatusEnum getStatus() {
		return status;
	}

	public void setStatus(ETLStatusEnum status) {
		this.status = status;
	}

	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}
}
