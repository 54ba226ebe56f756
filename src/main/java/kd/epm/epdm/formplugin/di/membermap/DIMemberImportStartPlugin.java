/*
 * Runs the member mapping import dialog. An uploaded file URL is kept in the model, and the user
 * may pick source ranges through a lookup whose chosen ids are cached in the page cache. OK then
 * runs the import against the member map deserialized from the form's "memberMap" custom
 * parameter. Afterwards it opens a modal tips form with a summary title and the joined error
 * messages, and writes an operation log entry. A separate download button builds and serves an
 * import template for the same member map.
 */
package kd.epm.epdm.formplugin.di.membermap;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.ImportAndExportUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.service.DIMemberMapExportImp;
import kd.epm.epdm.business.di.service.DIMemberMapImportImp;
import kd.epm.epdm.business.di.service.IDIExportService;
import kd.epm.epdm.business.di.service.IDIImportService;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DIMemberImportStartPlugin extends ImportStartPlugin {

	protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(DIMemberImportStartPlugin.class);
	
	/**
	 * Page cache key under which the ids picked in the source range lookup are stored as a JSON
	 * array; importData reads it back.
	 */
	private static final String DIMMAPPINGIDS="dimMappingIds";
	
	@Override
	public void initialize() {
		this.addClickListeners("btnok","btndownload","btnresetfile","btnimgzipdelete","txttardimmapping");
		// The upload image routes finished uploads to upload() below, which fills filename and
		// filepath and swaps the panels.
		Image label = (Image) this.getControl("btnupload");
		label.addUploadListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// The file panel stays hidden until upload() shows it, so the user first sees only the
		// upload panel.
		getView().setVisible(false,"filepanel");
		// 默认设置为全部覆盖
		getModel().setValue("importtype",ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType());
	}
	
	@Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

		switch (key) {
			case "btnresetfile":
				// Clearing filepath makes a later OK click stop with the "upload a file first"
				// notification.
				getModel().setValue("filename", "");
		        getModel().setValue("filepath", "");
		        getView().setVisible(false,"filepanel");
		        getView().setVisible(true,"uploadpanel");
				break;
			case "btnok":
				String filePath = (String) this.getModel().getValue("filepath");
				// A blank path means no upload has happened yet, or it was reset, so the import is
				// not started.
				if(StringUtils.isBlank(filePath)) {
					getView().showErrorNotification(
							ResManager.loadKDString("请上传数据文件后操作。", "DIMemberImportStartPlugin_1", "epm-epml-formplugin",
									new Object[0]));
					return;
				}
				this.importData();
				break;
			case "btndownload":
				// The template is built from the member map passed to this form, and its file name
				// embeds the map's localized name.
				MemberMap memberMap = this.getMemberMap(); 
				IDIExportService exportService = new DIMemberMapExportImp();
				XSSFWorkbook workbook = exportService.exportTemplate(memberMap);
				try {
					String url = ImportAndExportUtil.writeFile(workbook, String
							.format(ResManager.loadKDString("%1$s_成员映射导出模板。", "DIMemberImportStartPlugin_2", "epm-epml-formplugin", new Object[0]), memberMap.getName().getLocaleValue()));
				    // The written file URL is authorized for this app and the member map entity
				    // before the browser download is triggered.
				    DownFileUtil.authorizedDownLoadFileUrl(url,0L,getView().getFormShowParameter().getAppId(),
	                        "epdm_dimembermap",
	                        "444IMTV4+RLL");
					POIUtils.downloadFile(this.getView(),url);
				} catch (IOException e) {
					logger.error(e.getMessage());
					// The IOException is logged, then surfaced to the user as a business exception
					// with a generic export failure message.
					throw new KDBizException(ResManager.loadKDString("导出模板失败", "DIMemberImportStartPlugin_3", "epm-epml-formplugin", new Object[0]));
				}
				break;
			case "txttardimmapping":
				// The lookup closes with action id "dimMapCallBack", which closedCallBack below
				// handles.
				DIMemberMapHelper.get().openSrcRangeF7(this,"dimMapCallBack",this.getMemberMap());
				break;
			default:
				break;

		}
    }
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if(actionId.equals("dimMapCallBack")) {
			ListSelectedRowCollection srcRanges = (ListSelectedRowCollection) closedCallBackEvent.getReturnData(); 
			// Closing the lookup without a selection leaves the earlier text and cached ids as
			// they were.
			if (CollectionUtils.isEmpty(srcRanges)) {
				return;
			}
			List<Long> srcRangeIds = Arrays.stream(srcRanges.getPrimaryKeyValues()).map(x -> LongUtil.toLong(x))
					.collect(Collectors.toList());
			// Selected names are shown joined by ";", for example ranges A and B become "A;B"; the
			// matching ids go to the page cache as JSON.
			List<String> names = srcRanges.stream().map(x -> x.getName()).collect(Collectors.toList());
			this.getModel().setValue("txttardimmapping", String.join(";", names));
			this.getPageCache().put(DIMMAPPINGIDS, JSONObject.toJSONString(srcRangeIds));
		}
	}
	/**
	 * 导入数据
	 */
	private void importData() {
		// Filled by upload(), and checked as non-blank by the OK click before this method runs.
		String url = (String) getModel().getValue("filepath");
        DIMemberMapImportImp imp = new DIMemberMapImportImp();
        // 导入方式
        String impType = getModel().getValue("importtype").toString();
        // Only the OVERRIDENEW import type, which afterCreateNewData sets as the default, imports
        // without deleting first; any other type sets deleteBeforeSave.
        boolean deleteBeforeSave = !ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(impType);
        String seria=this.getPageCache().get(DIMMAPPINGIDS);
        List<Long> selectedDimMappingIds;
		// With no cached selection or an empty range text, every source range id of the map's id
		// and version under the helper's folder filter is imported instead.
		if(StringUtils.isEmpty(seria)||StringUtils.isEmpty(this.getModel().getValue("txttardimmapping").toString())) { 
			selectedDimMappingIds = DIMemberMapHelper.get().querySrcRangesIds(this.getMemberMap().getId(),
					this.getMemberMap().getVersion(), DIMemberMapHelper.get().srcRangeFilterFolder());

		}else {
			selectedDimMappingIds=JSONObject.parseObject(seria,List.class);
		}
        ((IDIImportService) imp).importData(url,this.getMemberMap(),selectedDimMappingIds,deleteBeforeSave);
        // The error list and success count from this import run decide the tips form's title and
        // its detail text.
        this.openTipsPage(((IDIImportService) imp).getErrorMsgs(),((IDIImportService) imp).getSuccessCount());
     // 记录导入成功的日志
		OperationLogUtil.writeLog(
				this.getView().getFormShowParameter().getAppId(),
				"epdm_dimembermap", OperationTypeEnum.IMPORT,OperationMsgUtil.getImportSucWithNumber(this.getMemberMap().getNumber()));
	}
	
	/**
	 * Builds the modal summary form for one import run.
	 */
	private void openTipsPage(List<Object> errorMsgs,Integer successCount) {
		String titleInfo;
		// Any error message switches the title to the "succeeded N rows, expand for failed data"
		// text.
		if(errorMsgs.size() > 0) {
			titleInfo = String.format(ResManager.loadKDString("导入成功%1$d行，展开详情查看失败数据。", "DIMemberImportStartPlugin_4", "epm-epml-formplugin", new Object[0]), successCount);
		}else {
			titleInfo = String.format(ResManager.loadKDString("成功导入%1$s行。", "DIMemberImportStartPlugin_5", "epm-epml-formplugin", new Object[0]), successCount);
		}
		
		String detailInfo = "";
		// Bounds the detail text: with, say, 2500 messages only the first 1999 are joined.
		// Messages are concatenated with no separator.
		if(errorMsgs.size() > 2000) {
			detailInfo = errorMsgs.subList(0, 1999).stream()
										.map(Object::toString)
										.collect(Collectors.joining(""));
		} else {
			detailInfo = errorMsgs.stream()
										.map(Object::toString)
										.collect(Collectors.joining(""));
		}
		FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epdm_dimembmapimporttip");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", titleInfo);
        // The tips form hides its detail button when this flag is true.
        showParameter.setCustomParam("isAllSuccess", (errorMsgs.size() == 0));
        showParameter.setCustomParam("detail", detailInfo);
        this.getView().showForm(showParameter);
		
	}

	/**
	 * Handles the upload listener event; only the first URL is used, and an event with no URLs
	 * changes nothing.
	 */
	public void upload(UploadEvent evt) {
		Object[] urls = evt.getUrls();
		if (urls.length > 0) {
			String url = (String) urls[0];
			IFormView view = this.getView();
			view.setVisible(true, "filepanel");
            view.setVisible(false, "uploadpanel");
            IDataModel model = this.getModel();
            // The file name is the part after the last "/", for example ".../dir/map.xlsx" gives
            // "map.xlsx". With no "/", the whole URL is kept.
            model.setValue("filename", url.substring(url.lastIndexOf("/") + 1));
            model.setValue("filepath", url);
		}

	}

	/**
	 * Overrides the parent's before-close handling without calling super, so closing runs no extra
	 * checks.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// 关闭时不做处理
	}
	
	/**
	 * Deserializes the member map from the form's custom parameter on each call; an empty
	 * parameter yields a new blank MemberMap.
	 */
	private MemberMap getMemberMap() {
		String seria = (String) this.getView().getFormShowParameter().getCustomParam("memberMap");
		return StringUtils.isNotEmpty(seria)?(MemberMap) ObjectSerialUtil.deSerializedBytes(seria):new MemberMap(); 
	}

}
