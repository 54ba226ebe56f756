/*
 * Drives the edit page of a dimension member mapping, with a tree of source ranges on the left,
 * target model and target field header fields, and a spreadsheet holding the mapping rows of the
 * focused source range. On open it loads the stored or preset source ranges and serializes them
 * into the page cache. It then rebuilds the tree, takes a modify mutex on the record id and
 * simulates a click on a node, and that click reaches changeNode, which builds the spreadsheet
 * through the view handler. The page cache carries the shared state between requests: the source
 * range list, the selected and last node ids, the lock key, a source-range dirty flag and the old
 * value held while a target model change awaits confirmation. Switching node, refreshing,
 * resetting order, closing, deleting a range, changing the target model and generating a version
 * each show a confirm dialog, and confirmCallBack picks up the answer by callback id.
 */
package kd.epm.epdm.formplugin.di.membermap;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ImportAndExportUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epdm.business.di.ctx.DimMappingTypeStrategy;
import kd.epm.epdm.business.di.ctx.DimMappingTypeStrategyFactory;
import kd.epm.epdm.business.di.enums.DISrcrangePresetEnum;
import kd.epm.epdm.business.di.enums.DimMappTypeEnum;
import kd.epm.epdm.business.di.membermap.DIMemberMapHelper;
import kd.epm.epdm.business.di.membermap.model.MDModel;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.business.di.membermap.model.MemberMap;
import kd.epm.epdm.business.di.membermap.model.ModelInfo;
import kd.epm.epdm.business.di.membermap.model.SrcRange;
import kd.epm.epdm.business.di.service.DIMemberMapExportImp;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.formplugin.di.membermap.handler.DiAbstractMemMapSheetHandel;
import kd.epm.epdm.formplugin.di.membermap.handler.MapViewManager;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 维度成员映射编辑
 */
public class DIMemberMappingEditPlugin extends DIMemberMappingSpreadPlugin implements TreeNodeClickListener, IDIMemberMappingPlugin, BeforeF7SelectListener, IDIMemberMappingCommon {

	/**
	 * Shared logger; changeNode starts its watch before building the spreadsheet, and
	 * exportDimMembers logs IO failures here.
	 */
	protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DIMemberMappingEditPlugin.class);

	protected static final String TOOLBARAP = "toolbarap";
	/**
	 * CACHE_SELECTNODE and CACHE_LASTNODE are always written together by cacheSelectNode; the
	 * last-node key lets treeNodeClick spot a real switch and lets a cancelled switch refocus the
	 * previous node.
	 */
	protected static final String CACHE_SELECTNODE = "CACHE_SELECTNODE";
	protected static final String CACHE_LASTNODE = "CACHE_LASTNODE";
	/**
	 * Holds the record id as a string only while this page owns the modify mutex; isLocked just
	 * tests whether it is present.
	 */
	protected static final String PAGE_LOCK = "epbs.pageLock";

	protected static final String CATALOG_ADD = "catalog_add";
	protected static final String CATALOG_DELETE = "catalog_delete";

	/**
	 * Id generated for a new record, kept so every getPkId call across requests returns the same
	 * value.
	 */
	protected static final String Cache_AddNewPkId = "Cache_AddNewPkId";
	/**
	 * Serialized working list of SrcRange objects; tree building, node lookup, group map checks
	 * and saving all read it from here.
	 */
	protected static final String Cache_SrcRangeList = "Cache_SrcRangeList";

	protected static final String key_tarfield = "tarfield";
	protected static final String key_tarfield_multi = "tarfield_multi";
	protected static final String key_tarmodeltype = "tarmodeltype";
	protected static final String key_tarmodel = "tarmodel";
	protected static final String key_computeoprt = "computeoprt";

	/**
	 * Cache_ChangeSetOldValue stores a serialized (property key, old value) pair while the
	 * changeTarModel confirm is open; Cache_ChangeSrcRange holds "true" after a source range is
	 * added or deleted and not yet saved.
	 */
	protected static final String Cache_ChangeSetOldValue = "Cache_ChangeSetOldValue";
	protected static final String Cache_ChangeSrcRange = "Cache_ChangeSrcRange";

	/**
	 * Toolbar items that beforeItemClick cancels while checkTarModel fails, that is while the
	 * target model or target field is empty.
	 */
	protected static final Set<String> checkTarModelKeys = Sets.newHashSet("btn_import", "btn_export", "btn_resetseq", "btn_genversion");

	public static final List<AppTypeEnum> appTypes = DIMemberMapHelper.appTypes;

	/**
	 * True from init() until the end of afterCreateNewData, so checkTarModel returns false
	 * silently, without tips, during the initial load; isInit exposes it.
	 */
	private boolean init = false;

	public void getEntityType(GetEntityTypeEventArgs e) {
		getEntityTypeCommon(e);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(CATALOG_ADD, CATALOG_DELETE);
		this.addItemClickListeners(TOOLBARAP);
		this.getTreeView().addTreeNodeClickListener(this);
		this.initSpreadListener();
		EpbsControlUtils.addF7SelectListener(this.getView(), this, "model", "tarmodel", "bizmodel_basedata", "extmodel_basedata");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.init();
		List<SrcRange> srcRanges;
		if (this.isAddNew()) {
			// A new record starts from the Olap preset's form as its model type, hides the two
			// basedata fields and gets preset source ranges created under the generated id.
			this.initModel(DISrcrangePresetEnum.Olap.getForm());
			this.getView().setVisible(false, "bizmodel_basedata", "extmodel_basedata");
			srcRanges = this.getMemberMapHelper().createPresetSrcRange(this.getPkId(), this.getMapType());
		} else {
			// An existing record fills the header from storage first, then loads its source ranges
			// and checks them against the member map through the helper.
			MemberMap memberMap = this.initBaseInfo();
			srcRanges = this.getMemberMapHelper().querySrcRanges(this.getPkId(), null);
			this.getMemberMapHelper().checkMemberMapRefIdExist(memberMap, srcRanges);
		}
		this.cacheSrcRanges(srcRanges);
		this.initTree(srcRanges);
		this.setPageLock();
		this.registSpreadShortcutKey();
		this.showComputeOprt();
		// Cleared only after the tree focus and the compute operator setup, so their checks stay
		// silent during loading.
		this.init = false;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String modeltype = ((String) this.getModel().getValue(this.key_tarmodeltype));
		this.beforeF7SelectModel(event, modeltype, this.key_tarmodel);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String pkey = e.getProperty().getName();
		// Only the first change-set entry is used; its old value is what checkHasGroupmap stashes
		// so a declined change can be reverted.
		Object oldValue = e.getChangeSet()[0].getOldValue();
		switch (pkey) {
			// Changing the model type clears the target model and the field combo; if app held a
			// value it is cleared and the case ends, otherwise control falls through into the app
			// case and changeApp runs here.
			case "tarmodeltype":
				// 清除目标模型
				this.getModel().setValue("tarmodel", null);
				this.initModel((String) e.getChangeSet()[0].getNewValue());
				this.initFields(null);
				if (null != this.getModel().getValue("app")) {
					this.getModel().setValue("app", null);
					break;
				}
			case "app":
				this.changeApp(this.key_tarmodel, this.getTarfieldKey());
				break;
			case "model":
				this.changeModel(this.key_tarmodel, this.getTarfieldKey());
				break;
			// When any cached source range already has group maps, checkHasGroupmap opens a
			// confirm and defers the update; otherwise the target field combo is rebuilt from the
			// new model.
			case "tarmodel":
			case "bizmodel_basedata":
			case "extmodel_basedata":
				if (!this.checkHasGroupmap(pkey, oldValue)) {
					this.initFields(e.getChangeSet()[0].getNewValue());
				}
				break;
			// Same group map guard; without it the spreadsheet reloads for the selected node, and
			// the compute operator visibility is refreshed in both cases.
			case "tarfield":
			case "tarfield_multi":
				if (!this.checkHasGroupmap(pkey, oldValue)) {
					this.changeNode(this.getSelectNodeByCache());
				}
				this.showComputeOprt();
				break;
			case "computeoprt":
				this.changeNode(this.getSelectNodeByCache());
				break;
			default:
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if ((this.isChange() || this.isChangeSrcRange()) && this.isLocked()) {
			e.setCancel(true);
			this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？",
					"DIMemberMappingEditPlugin_1", "epm-epml-formplugin",
					new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("close", this));
		}
	}

	@Override
	public void pageRelease(EventObject e) {
		if (this.isLocked()) {
			MutexServiceHelper.release(this.getPageCache().get(PAGE_LOCK), this.getView().getFormShowParameter().getFormId(), "modify");
		}
	}

	protected boolean isLocked() {
		return this.getPageCache().get(PAGE_LOCK) != null;
	}

	protected void setPageLock() {
		// Skipped when the id is null; if requestMutex returns a message, another holder has the
		// record, so save and the data buttons are disabled and PAGE_LOCK stays unset, which also
		// silences every unsaved-change prompt.
		long pkId = this.getPkId();
		if (IDUtils.isNotNull(pkId)) {
			Optional<String> require = MutexServiceHelper.requestMutex(String.valueOf(pkId), this.getView().getFormShowParameter().getFormId(), "modify");
			if (require.isPresent()) {
				this.getView().showErrorNotification(require.get());
				this.getView().setEnable(false, "bar_save", "btn_import", "btn_export", "btn_resetseq", "btn_genversion");
			} else {
				this.getPageCache().put(PAGE_LOCK, String.valueOf(pkId));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Each confirm dialog in this plugin passes its own callback id, and the switch below maps
		// it to the action.
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		switch (callBackId) {
			case CATALOG_DELETE:
				if (MessageBoxResult.Yes == result) {
					this.deleteSrcRange();
				}
				break;
			// Comes from treeNodeClick: Yes refocuses the node with the edits and saves it, No
			// discards them by loading the node parked under "nodeId", and Cancel just refocuses
			// the previous node.
			case "change":
				if (MessageBoxResult.Yes == result) {
					this.getTreeView().focusNode(this.getLastNodeToFocus());
					this.doSave();
				} else if (MessageBoxResult.No == result) {
					this.changeNode(this.getPageCache().get("nodeId"));
				} else {
					this.getTreeView().focusNode(this.getLastNodeToFocus());
				}
				break;
			case "refreshSpreadData":
				if (MessageBoxResult.Yes == result) {
					this.changeNode(this.getSelectNodeByCache());
				}
				break;
			case "save":
				if (MessageBoxResult.Yes == result) {
					this.getTreeView().focusNode(this.getLastNodeToFocus());
					this.doSave();
				}
				break;
			// Resets the stored group map order of the focused source range, logs the operation
			// with the record number and reloads the spreadsheet.
			case "resetSeq":
				if (MessageBoxResult.Yes == result) {
					SrcRange srcRange = this.getCurrentSrcRange();
					if (null == srcRange) {
						return;
					}
					this.getMemberMapHelper().resetGroupmapSeq(srcRange.getId());
					this.writeLog(OperationTypeEnum.RESETSEQ, OperationMsgUtil.getCommonSucWithNumber(this.getMemberMap(false).getNumber()));
					this.changeNode(this.getSelectNodeByCache());
				}
				break;
			case "close":
				// Yes saves with the previous node refocused but leaves the page open; Cancel does
				// nothing.
				if (MessageBoxResult.Yes == result) {
					this.getTreeView().focusNode(this.getLastNodeToFocus());
					this.doSave();
				} else if (MessageBoxResult.No == result) {
					// 需要放弃保留数据缓存、防止重复提示
					this.removeChange();
					this.getView().close();
				}
				break;
			case "changeTarModel":
				// The stashed pair carries the changed property key (p1) and its old value (p2);
				// it is absent when nothing was stashed.
				String seria = this.getPageCache().get(Cache_ChangeSetOldValue);
				Pair<String, Object> oldValue = StringUtils.isNotEmpty(seria) ? ObjectSerialUtil.deSerializedBytes(seria) : null;
				// On Yes, a change of the target model also rebuilds the field combo, while a
				// target field change keeps its new value; all group maps of the cached ranges are
				// then deleted and the spreadsheet is rebuilt with clearing enabled.
				if (MessageBoxResult.Yes == result) {
					if (null != oldValue && this.key_tarmodel.equals(oldValue.p1)) {
						this.setValueBatch(this.getTarfieldKey(), e -> this.initFields(this.getModel().getValue(this.key_tarmodel)));
					}
					this.cleanAllGroupmap();
					this.changeNode(this.getSelectNodeByCache(), true);
				} else {
					// Any other answer writes the old value back through setValueBatch, and the
					// stash is removed in both branches.
					if (null != oldValue) {
						this.setValueBatch(oldValue.p1, e -> this.getModel().setValue(oldValue.p1, oldValue.p2));
					}
				}
				this.getPageCache().remove(Cache_ChangeSetOldValue);
				break;
			case "btn_genversion":
				if (MessageBoxResult.Yes == result) {
					this.genVersion();
				}
				break;
			default:
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		if (this.checkTarModelKeys.contains(itemKey) && !this.checkTarModel()) {
			evt.setCancel(true);
			return;
		}
		switch (itemKey) {
			case "btn_refresh":
			case "btn_resetseq":
				this.cacheSelectNode(this.getTreeView().getTreeState().getFocusNodeId());
				break;
			case "btn_import":
			default:
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "bar_save":
				this.doSave();
				break;
			case "btn_refresh":
				this.checkChange();
				break;
			case "btn_resetseq":
				this.resetSeq();
				break;
			case "btn_import":
				this.importDimMembers();
				break;
			case "btn_export":
				// Opens a source range picker; the rows the user chooses come back through
				// closedCallBack under "dimMapCallBack".
				DIMemberMapHelper.get().openSrcRangeF7(this, "dimMapCallBack", this.getMemberMap(true));
				break;
			case "btn_genversion":
				this.genVersionConfirm();
				break;
			case "btn_hisversion":
				this.openVersionPage();
				break;
			default:
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String opkey = ((Control) evt.getSource()).getKey();
		switch (opkey) {
			case CATALOG_ADD:
				if (!this.checkSrcRangeIsFolder()) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择分类节点新增。",
							"DIMemberMappingEditPlugin_2", "epm-epml-formplugin",
							new Object[0]));
					return;
				}
				this.openSrcRangePage(CATALOG_ADD);
				break;
			case CATALOG_DELETE:
				if (this.checkSrcRangeIsFolder()) {
					this.getView().showTipNotification(ResManager.loadKDString("分类节点不允许删除。",
							"DIMemberMappingEditPlugin_3", "epm-epml-formplugin",
							new Object[0]));
					return;
				}
				if (this.checkSrcRangeIsPublic()) {
					this.getView().showTipNotification(ResManager.loadKDString("公共节点不允许删除。",
							"DIMemberMappingEditPlugin_20", "epm-epml-formplugin",
							new Object[0]));
					return;
				}
				String deleteConfirm = ResManager.loadKDString("确定要删除该来源范围(%s)吗？",
						"DIMemberMappingEditPlugin_4", "epm-epml-formplugin",
						new Object[0]);
				// The prompt shows the focused node's text; getFucusNodeMap falls back to an empty
				// map, so the text is null when nothing is focused.
				this.getView().showConfirm(String.format(deleteConfirm, this.getFucusNodeMap().get("text")), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(opkey, this));
				break;
			default:
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();

		switch (actionId) {
			case CATALOG_ADD:
				if ((closedCallBackEvent.getReturnData()) instanceof SrcRange) {
					this.initTree(this.cacheSrcRanges((SrcRange) closedCallBackEvent.getReturnData()));
					this.setChangeSrcRange();
				}
				break;
			case "dimMapCallBack":
				this.exportDimMembers((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
				break;
			case "importCloseCallBack":
				this.changeNode(this.getSelectNodeByCache());
				break;
			default:
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String lastNode = this.getPageCache().get(CACHE_LASTNODE);
		String nodeId = (String) evt.getNodeId();
		if (!nodeId.equals(lastNode)) {
			// Prompts only when the node being left is not a folder, the spreadsheet has unsaved
			// edits and the page holds the lock; the target id waits in the "nodeId" cache entry
			// for the "change" callback.
			if (!this.checkSrcRangeIsFolder(this.getSrcRange(lastNode)) && this.isChange() && this.isLocked()) {
				this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？",
						"DIMemberMappingEditPlugin_1", "epm-epml-formplugin",
						new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("change", this));
				this.getPageCache().put("nodeId", nodeId);
			} else {
				this.changeNode(nodeId);
			}
		}
	}

	private boolean isAddNew() {
		return OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus();
	}

	/**
	 * For new records the id is generated once and cached as a string, so the preset ranges, the
	 * lock and the save all share one id; existing records take it from the "id" custom parameter.
	 */
	private Long getPkId() {
		Long pkId = 0L;
		if (this.isAddNew()) {
			pkId = IDUtils.toLong(this.getPageCache().get(Cache_AddNewPkId));
			if (IDUtils.isNull(pkId)) {
				pkId = ID.genLongId();
				this.getPageCache().put(Cache_AddNewPkId, pkId.toString());
			}
		} else {
			pkId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("id"));
		}
		return pkId;
	}

	private TreeView getTreeView() {
		TreeView tree = this.getControl("treeviewap");
		return tree;
	}

	protected DIMemberMapHelper getMemberMapHelper() {
		return DIMemberMapHelper.get();
	}

	private void init() {
		// Only the target field combo matching the map type is shown and made mandatory; the init
		// flag is raised before the app combo is filled.
		this.setValue("category", IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("category")));

		String tarfieldkey = this.getTarfieldKey();
		this.getView().setVisible(key_tarfield.equals(tarfieldkey), key_tarfield);
		this.getView().setVisible(key_tarfield_multi.equals(tarfieldkey), key_tarfield_multi);
		ComboEdit comboEdit = this.getControl(tarfieldkey);
		comboEdit.setMustInput(true);

		this.init = true;
		this.initAppCombo(appTypes);
	}

	private void initTree(List<SrcRange> srcRanges) {
		this.initTree(srcRanges, this.getTreeView().getTreeState().getFocusNode());
	}

	/**
	 * Rebuilds the whole tree from the given list, refocuses the supplied node by its parentid, id
	 * and text or else the root's first child, then simulates a click so the spreadsheet loads.
	 */
	private void initTree(List<SrcRange> srcRanges, Map<String, Object> currentFocusNode) {
		TreeNode root = this.getMemberMapHelper().createSrcRangeTree(srcRanges);
		TreeView tree = this.getTreeView();
		tree.deleteAllNodes();
		tree.addNode(root);

		TreeNode focusNode;
		if (MapUtils.isNotEmpty(currentFocusNode)) {
			focusNode = new TreeNode((String) currentFocusNode.get("parentid"), (String) currentFocusNode.get("id"), (String) currentFocusNode.get("text"));
		} else {
			focusNode = CollectionUtils.isNotEmpty(root.getChildren()) ? root.getChildren().get(0) : null;
		}
		if (null != focusNode) {
			tree.focusNode(focusNode);
			this.treeNodeClick(new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId()));
		}
	}

	/**
	 * Each value feeds the next step: the model type and app/model values are set before the
	 * target model is loaded, its data model feeds initFields, and the field values are applied
	 * last.
	 */
	private MemberMap initBaseInfo() {
		MemberMap memberMap = this.getMemberMapHelper().queryMemberMap(this.getPkId());
		this.getMemberMapHelper().updateHisMemberMapModelId(memberMap);

		this.getModel().setValue("number", memberMap.getNumber());
		this.getModel().setValue("name", memberMap.getName());
		this.getModel().setValue("description", memberMap.getDescription());
		this.getModel().setValue("version", memberMap.getVersion());
		this.getModel().setValue("tarmodeltype", memberMap.getTarModel().getModeltype());
		this.getModel().setValue("modelbasetype", memberMap.getTarModel().getModelbasetype());
		this.getModel().setValue(key_computeoprt, memberMap.isComputeOprt());
		this.getModel().setValue("allowmulti", memberMap.isAllowMulti());

		this.initAppAndModelValue(memberMap.getModel());
		this.initModel(memberMap.getTarModel().getModeltype());
		this.initDataModel(this.key_tarmodel, memberMap.getTarModel());
		this.initFields(this.getDataModelToInitFields(this.key_tarmodel));
		this.initFieldsValue(this.getTarfieldKey(), memberMap.getTarModel().getFields());

		return memberMap;
	}

	//判断是否是公共节点
	private boolean checkSrcRangeIsPublic() {
		// Only preset ranges qualify; the range number is looked up in the preset enum and only
		// the Public entry returns true.
		SrcRange srcRange = this.getCurrentSrcRange();
		boolean isPublic = false;
		if (null != srcRange && srcRange.getIspreset()) {
			DISrcrangePresetEnum presetEnum = DISrcrangePresetEnum.get(srcRange.getNumber());
			isPublic = null != presetEnum ? DISrcrangePresetEnum.Public == presetEnum : false;
		}
		return isPublic;
	}

	private boolean checkSrcRangeIsFolder() {
		return this.checkSrcRangeIsFolder(this.getCurrentSrcRange());
	}

	/**
	 * True only for a preset range whose number maps to a preset enum entry flagged as folder;
	 * null and non-preset ranges give false.
	 */
	private boolean checkSrcRangeIsFolder(SrcRange srcRange) {
		boolean isFolder = false;
		if (null != srcRange && srcRange.getIspreset()) {
			DISrcrangePresetEnum presetEnum = DISrcrangePresetEnum.get(srcRange.getNumber());
			isFolder = null != presetEnum ? presetEnum.isFolder() : false;
		}
		return isFolder;
	}

	private Map<String, Object> getFucusNodeMap() {
		Map<String, Object> focusNode = this.getTreeView().getTreeState().getFocusNode();
		return null != focusNode ? focusNode : Collections.emptyMap();
	}

	/**
	 * Only the id matters for focusing, so the parent is set to "0" and the text left empty.
	 */
	private TreeNode getLastNodeToFocus() {
		return new TreeNode("0", this.getPageCache().get(CACHE_LASTNODE), "");
	}

	private SrcRange getCurrentSrcRange() {
		return this.getSrcRange(this.getTreeView().getTreeState().getFocusNodeId());
	}

	/**
	 * An id that converts to null gives null; otherwise the cached list is searched linearly and a
	 * missing id also returns null.
	 */
	private SrcRange getSrcRange(String nodeId) {
		Long srcRangeId = IDUtils.toLong(nodeId);
		if (IDUtils.isNull(srcRangeId)) {
			return null;
		}
		List<SrcRange> srcRanges = this.getSrcRanges();
		SrcRange srcRange = srcRanges.stream().filter(e -> srcRangeId.equals(e.getId())).findFirst().orElseGet(() -> null);
		return srcRange;
	}

	/**
	 * When the category field is empty, the helper supplies one for this id and map type and its
	 * primary key is written back to the field.
	 */
	public DynamicObject getCategory() {
		DynamicObject category = (DynamicObject) this.getModel().getValue("category");
		if (null == category) {
			category = DIMemberMapHelper.get().getNewCategoryByDelete(this.getPkId(), this.getMapType());
			this.getModel().setValue("category", category.getPkValue());
		}
		return category;
	}

	/**
	 * Builds a MemberMap snapshot from the current form values, not from storage; allSrcRanges
	 * picks the whole cached list or only the focused range.
	 */
	private MemberMap getMemberMap(boolean allSrcRanges) {
		MemberMap memberMap = new MemberMap();
		memberMap.setId(this.getPkId());
		memberMap.setNumber(((String) this.getModel().getValue("number")));
		memberMap.setName(((ILocaleString) this.getModel().getValue("name")));
		memberMap.setDescription(((ILocaleString) this.getModel().getValue("description")));
		memberMap.setCategoryId((Long) this.getCategory().getPkValue());
		memberMap.setMapType(this.getMapType());
		memberMap.setVersion((Integer) this.getModel().getValue("version"));
		memberMap.setComputeOprt(D.x(this.getModel().getValue(key_computeoprt)));
		memberMap.setAllowMulti(D.x(this.getModel().getValue("allowmulti")));

		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		if (null != model) {
			memberMap.setModel((Long) model.getPkValue());
		}

		String modeltype = (String) this.getModel().getValue("tarmodeltype");
		String modelbasetype = (String) this.getModel().getValue("modelbasetype");
		long modelId = 0L;
		// The tuple's p1 flag is the same one checkTarModel uses to demand a target model, so it
		// decides here whether the selected target model or the business model supplies the model
		// id.
		Tuple<Boolean, Boolean, String> tuple = this.changeAppOper();
		MDModel mdModel = null;
		if (!tuple.p1 && !this.isModeltypeTable(this.key_tarmodel)) { // 业务模型
			modelId = memberMap.getModel();
			this.checkBizModel();
			String bizmodelForm = tuple.p3;
			// With no form returned in p3 the base type defaults to "epbs_model".
			modelbasetype = StringUtils.isEmpty(bizmodelForm) ? "epbs_model" : bizmodelForm;
			mdModel = this.getMdModel(modelbasetype);
		} else {
			DynamicObject tarmodel = (DynamicObject) this.getModel().getValue("tarmodel");
			if (null == tarmodel) {
				// Outside the business model branch an empty target model aborts the build with a
				// business exception.
				throw new KDBizException(ResManager.loadKDString("请先选择目标模型。",
						"DIMemberMappingEditPlugin_12", "epm-epml-formplugin",
						new Object[0]));
			}
			modelId = (Long) tarmodel.getPkValue();
		}

		List<String> fields = this.getMemberMapHelper().getFieldsByComboValue((String) this.getModel().getValue(this.getTarfieldKey()));
		memberMap.setTarModel(new ModelInfo(modeltype, modelId, fields));
		memberMap.getTarModel().setModelbasetype(modelbasetype);
		// Fields come from splitting the combo value; for fields [a, b] tarFields becomes "a,b",
		// and it is not set when the list is empty.
		if (CollectionUtils.isNotEmpty(fields)) {
			memberMap.setTarFields(String.join(",", fields));
		}
		memberMap.getTarModel().setMdModel(mdModel);
		if (allSrcRanges) {
			memberMap.setAllSrcRanges(this.getSrcRanges());
		} else {
			memberMap.setSrcRange(this.getCurrentSrcRange());
		}
		return memberMap;
	}

	/**
	 * Adds display and import/export details to a snapshot; a null id list enriches every range,
	 * otherwise unlisted ranges stay in the list unenriched, and the single-range form uses the
	 * focused range.
	 */
	private MemberMap getMemberMapByShowMapping(boolean allSrcRanges, List<Long> buildSrcRangeIds) {
		DIMemberMapHelper helper = this.getMemberMapHelper();
		MemberMap memberMap = this.getMemberMap(allSrcRanges);
		helper.buildModelInfoFields(memberMap.getTarModel());// 补充目标模型导入导出的维度
		if (allSrcRanges) {
			for (SrcRange srcRange : memberMap.getAllSrcRanges()) {
				if (null != buildSrcRangeIds && !buildSrcRangeIds.contains(srcRange.getId())) {
					continue;
				}
				helper.buildModelInfoFields(srcRange.getSrcmodel());// 补充来源模型导入导出维度
				helper.buildSrcRangeText(srcRange);// 补充支持显示映射选择的来源范围
			}
		} else {
			helper.buildModelInfoFields(memberMap.getSrcRange().getSrcmodel());
		}
		return memberMap;
	}

	/**
	 * Returns the list deserialized from the cache, or an empty list when nothing is cached;
	 * callers that change it write it back with cacheSrcRanges.
	 */
	private List<SrcRange> getSrcRanges() {
		String seria = this.getPageCache().get(Cache_SrcRangeList);
		if (StringUtils.isNotEmpty(seria)) {
			return ObjectSerialUtil.deSerializedBytes(seria);
		}
		return new ArrayList<>(4);
	}

	/**
	 * Appends one range, stores the whole list again and returns it, so the caller can rebuild the
	 * tree from it.
	 */
	private List<SrcRange> cacheSrcRanges(SrcRange srcRange) {
		List<SrcRange> srcRanges = this.getSrcRanges();
		srcRanges.add(srcRange);
		this.cacheSrcRanges(srcRanges);
		return srcRanges;
	}

	private void cacheSrcRanges(List<SrcRange> srcRanges) {
		this.getPageCache().put(Cache_SrcRangeList, ObjectSerialUtil.toByteSerialized(srcRanges));
	}

	/**
	 * Opens the source range form modally in add mode under the focused range, passing its id,
	 * member map, label, the map type and a unique key computed from all cached ranges; Olap
	 * ranges get a fixed 440px by 430px size.
	 */
	private void openSrcRangePage(String opkey) {
		SrcRange srcRange = this.getCurrentSrcRange();
		if (null == srcRange) {
			return;
		}
		BillShowParameter showParameter = FormOpener.setBillShowParameter(this, "epdm_disrcrange", "",
				null, opkey, OperationStatus.ADDNEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("parent", IDUtils.toString(srcRange.getId()));
		showParameter.setCustomParam("membermap", srcRange.getMembermap());
		showParameter.setCustomParam("label", srcRange.getLabel());
		showParameter.setCustomParam("type", this.getMapType());
		showParameter.setCustomParam("uniquekey", this.getMemberMapHelper().getSrcRangeUniqueKey(getSrcRanges()));
		if (DISrcrangePresetEnum.Olap.getLabel().equals(srcRange.getLabel())) {
			FormOpener.buildInlineStyleCss(showParameter, "440px", "430px");
		}
		showParameter.setCustomParam("needDataEntity", "true");
		this.getView().showForm(showParameter);
	}

	@Override
	public void initFields(Object datamodelDyn) {
		this.initFields(datamodelDyn, this.getTarfieldKey(), this.key_tarmodeltype);
	}

	/**
	 * Removes the focused range only from the cache and the tree and flags the source ranges as
	 * changed; focus then moves to the first remaining range through a simulated click.
	 */
	private void deleteSrcRange() {
		Long nodeId = IDUtils.toLong(this.getTreeView().getTreeState().getFocusNodeId());
		List<SrcRange> srcRanges = this.getSrcRanges();
		srcRanges.removeIf(e -> nodeId.equals(e.getId()));
		this.cacheSrcRanges(srcRanges);
		this.getTreeView().deleteNode(nodeId.toString());
		this.setChangeSrcRange();
		SrcRange srcRange = srcRanges.get(0);
		this.getTreeView().focusNode(new TreeNode(IDUtils.toString(srcRange.getParent()), IDUtils.toString(srcRange.getId()), ""));
		this.treeNodeClick(new TreeNodeEvent(this.getTreeView(), IDUtils.toString(srcRange.getParent()), IDUtils.toString(srcRange.getId())));
	}

	private void cacheSelectNode(String nodeId) {
		this.getPageCache().put(CACHE_SELECTNODE, nodeId);
		this.getPageCache().put(CACHE_LASTNODE, nodeId);
	}

	private String getSelectNodeByCache() {
		return this.getPageCache().get(CACHE_SELECTNODE);
	}

	protected void changeNode(String nodeId) {
		this.changeNode(nodeId, false);
	}

	/**
	 * Records the node as selected, and with the lock held enables reset order only for non-folder
	 * nodes; folders just clear the spreadsheet.
	 */
	protected void changeNode(String nodeId, boolean isClearSpread) {
		this.cacheSelectNode(nodeId);
		boolean isFolder = this.checkSrcRangeIsFolder(this.getSrcRange(nodeId));
		if (this.isLocked()) {
			this.getView().setEnable(!isFolder, "btn_resetseq");
		}
		if (isFolder) {
			getHandel().clearSpread();
			return;
		}
		// Without a target model and field nothing loads, and the spreadsheet is cleared only when
		// the caller asks, as the target model change does.
		if (!this.checkTarModel()) {
			if (isClearSpread) {
				getHandel().clearSpread();
			}
			return;
		}

		this.getView().showLoading(new LocaleString(ResManager.loadKDString("请等待",
				"DIMemberMappingEditPlugin_5", "epm-epml-formplugin",
				new Object[0])));
		// hideLoading sits in finally so the mask goes away even if building fails; id 0 loads
		// nothing.
		try {
			long selectId = Long.parseLong(nodeId);
			if (selectId != 0) {
				log.startWatch();
				memandcomvo = this.geneMemVO(selectId, false);
				this.getHandel().buildSpread();
			}
		} finally {
			this.getView().hideLoading();
		}
	}

	@Override
	protected DiAbstractMemMapSheetHandel getHandel() {
		return MapViewManager.getDiViewHandel(this);
	}

	/**
	 * Builds a single-range snapshot for the focused range and lets the strategy for its map type
	 * generate the view object, which is also serialized into the "cache_memandcomvo" page cache
	 * entry.
	 */
	protected MemAndComVO geneMemVO(Long selectId, boolean isFomula) {
		MemAndComVO generateMemAndComVO;

		try {
			MemberMap memberMap = this.getMemberMapByShowMapping(false, null);
			DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(memberMap.getMapType());
			generateMemAndComVO = instance.generateMemAndComVO(memberMap);

		} catch (IllegalAccessError e) {
			throw new KDBizException(ResManager.loadKDString("维度映射发生变化，请重新打开成员映射页面。",
					"DIMemberMappingEditPlugin_6", "epm-epml-formplugin",
					new Object[0]));
		}
		this.getPageCache().put("cache_memandcomvo", toByteSerialized(generateMemAndComVO));

		return generateMemAndComVO;
	}

	@Override
	protected void doSave() {
		boolean checkPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.getBizAppId(),
				"epdm_dimembermap", "0=KX5+QVF5+R");
		if (!checkPerm) {
			this.getView().showTipNotification(ResManager.loadKDString("无“成员映射”的“保存”权限，请联系管理员。",
					"DIMemberMappingEditPlugin_19", "epm-epml-formplugin",
					new Object[0]));
			return;
		}

		if (!this.checkTarModel()) {
			return;
		}

		MemberMap memberMap = this.getMemberMap(false);
		String number = memberMap.getNumber();
		if (!NumberRuleUtils.checkNumber(number)) {
			this.getView().showTipNotification(NumberRuleUtils.getMessage());
			return;
		}
		// Excluding this record's own id lets a save keep an unchanged number.
		QFilter filter = new QFilter("number", "=", number).and("id", "!=", memberMap.getId());
		if (QueryServiceHelper.exists("epdm_dimembermap", filter.toArray())) {
			this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "DIMemberMappingEditPlugin_7",
					"epm-epml-formplugin",
					new Object[0]));
			return;
		}

		// The limit applies to the comma-joined string; ten fields of fifty characters plus nine
		// commas give 509 and are refused.
		if (memberMap.getTarFields().length() > 500) {
			this.getView().showTipNotification(ResManager.loadKDString("目标字段超长，请减少字段个数。",
					"DIMemberMappingEditPlugin_8", "epm-epml-formplugin",
					new Object[0]));
			return;
		}
		// A combo map needs at least two target fields, so a single field such as [x] gives size 1
		// and is refused.
		if (memberMap.getTarModel().getFields().size() <= 1 && DimMappTypeEnum.COMBO == DimMappTypeEnum.getByCode(getMapType())) {
			this.getView().showTipNotification(ResManager.loadKDString("组合映射，不支持选择单个目标字段。",
					"DIMemberMappingEditPlugin_18", "epm-epml-formplugin",
					new Object[0]));
			return;
		}

		super.doSave();
	}

	@Override
	public void actionSave(String spreadJson) {
		this.getHandel().actionSave(saveDataBean -> {
			saveDataBean.setMemberMap(this.getMemberMap(true));
			this.getMemberMapHelper().saveData(saveDataBean);
			this.removeChange();
			this.writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(this.getMemberMap(false).getNumber()));
		});
	}

	/**
	 * The spreadsheet dirty flag is the "change" user object on the first sheet.
	 */
	private boolean isChange() {
		return this.getSpreadManager().getBook().getSheet(0).getUserObject("change") != null;
	}

	/**
	 * Clears both dirty flags, the spreadsheet one and the source range one.
	 */
	private void removeChange() {
		this.getSpreadManager().getBook().getSheet(0).getUserObject().remove("change");
		this.getPageCache().remove(Cache_ChangeSrcRange);
	}

	private boolean isChangeSrcRange() {
		return Boolean.TRUE.toString().equals(this.getPageCache().get(Cache_ChangeSrcRange));
	}

	private void setChangeSrcRange() {
		this.getPageCache().put(Cache_ChangeSrcRange, Boolean.TRUE.toString());
	}

	/**
	 * Asks before discarding only when there are edits and the lock is held; otherwise the cached
	 * node reloads at once.
	 */
	protected void checkChange() {
		if (this.isChange() && this.isLocked()) {
			this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？",
					"DIMemberMappingEditPlugin_9", "epm-epml-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("refreshSpreadData", this));
		} else {
			String nodeId = this.getSelectNodeByCache();
			this.changeNode(nodeId);
		}
	}

	/**
	 * Special maps are refused; with unsaved edits the user is offered a save instead, and the
	 * reset has to be started again afterwards.
	 */
	protected void resetSeq() {
		SrcRange srcRange = this.getCurrentSrcRange();
		if (null == srcRange) {
			return;
		}
		String type = srcRange.getType();
		if (DimMappTypeEnum.SPECIAL == DimMappTypeEnum.getByCode(type)) {
			this.getView().showTipNotification(ResManager.loadKDString("特殊映射不支持重置排序。",
					"DIMemberMappingEditPlugin_10", "epm-epml-formplugin", new Object[0]));
			return;
		}
		if (this.isChange()) {
			this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？",
					"DIMemberMappingEditPlugin_1", "epm-epml-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("save", this));
		} else {
			this.getView().showConfirm(ResManager.loadKDString("重置顺序会清除自定义排序，是否执行？",
					"DIMemberMappingEditPlugin_11", "epm-epml-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("resetSeq", this));
		}
	}

	/**
	 * The first missing value returns false; tips are shown only outside the initial load.
	 */
	private boolean checkTarModel() {
		Object tarmodel = this.getModel().getValue("tarmodel");
		String tarfield = (String) this.getModel().getValue(this.getTarfieldKey());
		boolean dmmodelVisible = this.changeAppOper().p1;
		if (dmmodelVisible && null == tarmodel) {
			if (!this.init) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择目标模型。",
						"DIMemberMappingEditPlugin_12", "epm-epml-formplugin",
						new Object[0]));
			}
			return false;
		}
		if (StringUtils.isEmpty(tarfield)) {
			if (!this.init) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择目标字段。",
						"DIMemberMappingEditPlugin_13", "epm-epml-formplugin",
						new Object[0]));
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean isInit() {
		return this.init;
	}

	/**
	 * Only unsaved spreadsheet edits block import; folder ranges are removed from the snapshot
	 * before it is serialized into the import form, whose close reloads the spreadsheet.
	 */
	private void importDimMembers() {
		if (this.isChange()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前设置未保存。",
					"DIMemberMappingEditPlugin_14", "epm-epml-formplugin",
					new Object[0]));
			return;
		}

		MemberMap memberMap = this.getMemberMapByShowMapping(true, null);
		memberMap.getAllSrcRanges().removeIf(e -> e.getIsfolder());

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epdm_dimemberimportstart");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("memberMap", ObjectSerialUtil.toByteSerialized(memberMap));
		showParameter.setCloseCallBack(new CloseCallBack(this, "importCloseCallBack"));
		this.getView().showForm(showParameter);
	}

	/**
	 * A null or empty selection does nothing; the export covers only the chosen range ids.
	 */
	private void exportDimMembers(ListSelectedRowCollection srcRanges) {
		if (CollectionUtils.isEmpty(srcRanges)) {
			return;
		}
		List<Long> srcRangeIds = Arrays.stream(srcRanges.getPrimaryKeyValues()).map(x -> LongUtil.toLong(x)).collect(Collectors.toList());
		MemberMap memberMap = this.getMemberMapByShowMapping(true, srcRangeIds);
		DIMemberMapExportImp exportService = new DIMemberMapExportImp();
		XSSFWorkbook workbook = exportService.exportData(memberMap, srcRangeIds);
		try {
			// The file name is the localized pattern filled with the member map's name; the URL is
			// authorized for this app and entity before the download starts.
			String url = ImportAndExportUtil.writeFile(workbook, String.format(ResManager.loadKDString("%1$s_成员映射导出。", "DIMemberMappingEditPlugin_15", "epm-epml-formplugin",
					new Object[0]), memberMap.getName().getLocaleValue()));

			DownFileUtil.authorizedDownLoadFileUrl(url, 0L, this.getBizAppId(), "epdm_dimembermap", "444IMTV4+RLL");
			POIUtils.downloadFile(this.getView(), url);
			// Export errors are joined with ";" and shown as a tip, yet the export is still logged
			// as successful.
			if (exportService.getErrors().size() > 0) {
				String errors = String.join(";", exportService.getErrors());
				this.getView().showTipNotification(errors);
			}
			this.writeLog(OperationTypeEnum.EXPORT, OperationMsgUtil.getExportSucWithNumber(memberMap.getNumber()));
		} catch (IOException e) {
			log.error(e.getMessage());
			throw new KDBizException(ResManager.loadKDString("导出失败",
					"DIMemberMappingEditPlugin_16", "epm-epml-formplugin",
					new Object[0]));
		}
	}

	private String getMapType() {
		return (String) this.getView().getFormShowParameter().getCustomParam("type");
	}

	private String getTarfieldKey() {
		// The simple map type uses the single-field combo; every other result uses the multi-field
		// combo.
		DimMappTypeEnum typeEnum = DimMappTypeEnum.getByCode(this.getMapType());
		return typeEnum == DimMappTypeEnum.SIMPLE ? key_tarfield : key_tarfield_multi;
	}

	/**
	 * Asks the helper whether any cached range has group maps; if so it opens the changeTarModel
	 * confirm, stashes the (key, old value) pair and returns true so the caller skips its update.
	 */
	private boolean checkHasGroupmap(String pkey, Object oldValue) {
		if (this.getMemberMapHelper().hasGroupmap(this.getSrcRanges().stream().map(e -> e.getId()).collect(Collectors.toSet()))) {
			this.getView().showConfirm(ResManager.loadKDString("目标模型或字段修改，映射内容会清空，请确定是否修改？",
					"DIMemberMappingEditPlugin_17", "epm-epml-formplugin",
					new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("changeTarModel", this));

			this.getPageCache().put(Cache_ChangeSetOldValue, ObjectSerialUtil.toByteSerialized(Pair.onePair(pkey, oldValue)));
			return true;
		}
		return false;
	}

	/**
	 * Deletes the group maps of every cached range through the helper straight away, not at save
	 * time.
	 */
	private void cleanAllGroupmap() {
		List<Long> srcRangeIds = this.getSrcRanges().stream().map(e -> e.getId()).collect(Collectors.toList());
		this.getMemberMapHelper().deleteGroupmap(srcRangeIds);
	}

	/**
	 * Runs the consumer with a null argument between beginInit and endInit, then refreshes only
	 * that field in the view.
	 */
	private void setValueBatch(String pkey, Consumer consumer) {
		this.getModel().beginInit();
		consumer.accept(null);
		this.getModel().endInit();
		this.getView().updateView(pkey);
	}

	/**
	 * Unsaved spreadsheet or source range changes lead to a save offer first; only a clean page
	 * asks to generate the version.
	 */
	private void genVersionConfirm() {

		if (this.isChange() || this.isChangeSrcRange()) {
			this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？",
					"DIMemberMappingEditPlugin_1", "epm-epml-formplugin",
					new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save", this));
		} else {
			this.getView().showConfirm(ResManager.loadKDString("是否生成新版本？",
					"DIMemberMappingEditPlugin_21", "epm-epml-formplugin",
					new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_genversion", this));
		}
	}

	private void genVersion() {
		// The helper creates the version from the full snapshot and fills in the new ranges, the
		// new version number and a map from old range ids to new ones.
		MemberMap memberMap = this.getMemberMap(true);
		this.getMemberMapHelper().genNewVersionMemberMap(memberMap);

		this.cacheSrcRanges(memberMap.getAllSrcRanges());
		Map<String, Object> currentFocusNode = this.getTreeView().getTreeState().getFocusNode();
		Map<Long, Long> idMap = memberMap.getNewSrcRangeIdMap();
		// The focus id is remapped so the rebuilt tree keeps the same range; with focus on 101 and
		// a map entry 101 to 205, the tree refocuses 205.
		Long newNodeId = idMap.get(IDUtils.toLong(currentFocusNode.get("id")));
		currentFocusNode.put("id", IDUtils.toString(newNodeId));
		this.initTree(memberMap.getAllSrcRanges(), currentFocusNode);
		this.getModel().setValue("version", memberMap.getVersion());
		// After a version exists, the number, target model type, target model and target field can
		// no longer be edited on this page.
		this.getView().setEnable(false, "number", key_tarmodeltype, key_tarmodel, this.getTarfieldKey());

		this.writeLog(OperationTypeEnum.ADDVERSION, OperationMsgUtil.getCommonSucWithNumber(this.getMemberMap(false).getNumber()));
		this.getView().showSuccessNotification(ResManager.loadKDString("生成新版本成功。",
				"DIMemberMappingEditPlugin_22", "epm-epml-formplugin",
				new Object[0]));
	}

	private void openVersionPage() {
		// Lists the history entity rows whose membermap equals this record's id, in a new tab of
		// the main page.
		QFilter filter = new QFilter("membermap", "=", this.getPkId());
		ListShowParameter formShowParameter = FormOpener.buildBaseList(this, "epdm_dimembermap_his", null,
				"100%", "100%", Lists.newArrayList(filter), null);
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
		this.getView().showForm(formShowParameter);
	}

	@Override
	public long getModelId() {
		return 0L;
	}

	/**
	 * Shows the compute operator and allow-multi fields only when at least one comma-separated
	 * target field is an account; for "a,b" where only b is an account they are shown, and an
	 * empty field hides them.
	 */
	protected void showComputeOprt(){
		MemberMap memberMap = getMemberMap(false);
		String tarfield = (String)getValue(getTarfieldKey());	
		boolean showFlag = false;
		if(StringUtils.isEmpty(tarfield)) {
			getView().setVisible(showFlag, new String[] { key_computeoprt,"allowmulti" });
			return;
		}
		for(String tar : tarfield.split(",")) {
			if(DIIntegrationUtil.isAccount(memberMap.getTarModel(), tar)) {
				showFlag = true;
				break;
			}
		}
		getView().setVisible(showFlag, new String[] { key_computeoprt,"allowmulti" });
	}
}
