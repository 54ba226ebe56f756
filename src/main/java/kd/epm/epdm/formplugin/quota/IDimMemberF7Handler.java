/*
 * Lets a form plugin drive an embedded multi-select member picker and remember what was picked in
 * the page cache, keyed by item key and dimension number. initMemberF7AdaptPage shows the picker
 * in the "memberf7" panel, with a close callback bound to the plugin. openMemberF7 records the
 * item key under Cache_MemberF7Key and sends the picker an "openMultiF7" message seeded with the
 * cached selection. When the picker returns, cacheMembers(result, dimNumber) reads that recorded
 * key back, so openMemberF7 must run first. Each item key's cache entry is one serialized map from
 * dimension number to member list.
 */
package kd.epm.epdm.formplugin.quota;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.business.quota.model.OlapDetailDim;
import kd.epm.epdm.business.quota.model.OlapDetailDimMember;

public interface IDimMemberF7Handler extends InetPluginProviderService {
	/**
	 * Page cache key under which openMemberF7 stores the item key of the picker that was opened
	 * last.
	 */
	String Cache_MemberF7Key = "Cache_MemberF7Key";
	String key_memberf7 = "memberf7";
	/**
	 * Action id of the close callback; the plugin's closedCallBack matches on it to receive the
	 * picker's result.
	 */
	String key_memberf7_callback = "memberf7_callback";

	AbstractFormPlugin getPlugin();

	IPageCache getPageCache();

	/**
	 * 成员选择 panel key
	 */
	default String getMemberF7PanelKey() {
		return key_memberf7;
	}

	/**
	 * member f7 选择器 初始化
	 */
	default void initMemberF7AdaptPage(String app) {
		FormShowParameter param = QuotaHelper.get().initMemberF7AdaptPage(app, null);
		param.getOpenStyle().setTargetKey(getMemberF7PanelKey());
		param.setPageId(InteractivePageUtil.getPageIdAndCache(getPageCache(), param.getFormId(), true));
		// The callback is bound to the owning plugin, so that plugin's closedCallBack receives the
		// picker's return data under key_memberf7_callback.
		param.setCloseCallBack(new CloseCallBack(getPlugin(), key_memberf7_callback));
		getView().showForm(param);
	}

	/**
	 * 打开成员选择器
	 */
	default void openMemberF7(String itemkey, String app, Long modelId, Long bizModelId, String dimNumber) {
		openMemberF7(itemkey, app, modelId, bizModelId, dimNumber,
				true, false);
	}

	/**
	 * 打开成员选择器
	 */
	default void openMemberF7(String itemkey, String app, Long modelId, Long bizModelId, String dimNumber,
							  boolean multi, boolean lockRange) {
		// A blank dimension number stops here with a tip, and nothing is cached or sent.
		if (StringUtils.isEmpty(dimNumber)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择维度编码。","OlapQuotaEditPlugin_4",
					"epm-epml-formplugin", new Object[0]));
			return;
		}
		// This must be stored before the picker returns, because cacheMembers(result, dimNumber)
		// uses the key to know where to write the selection.
		getPageCache().put(Cache_MemberF7Key, itemkey);//设置来源参数
		// This is null when nothing has yet been cached for this item and dimension.
		List<OlapDetailDimMember> members  = getMembersCache(itemkey, dimNumber);

		Map<String, Object> params = new HashMap<>(4);
		params.put("modelId", modelId);
		params.put("bizModelId", bizModelId);
		params.put("dimNumber", dimNumber);//维度代码

		// The earlier selection is derived from the cached members, so the picker can open with
		// those members already chosen.
		params.put("selectIds_scope", OlapDetailDim.getNumberIdsByScope(members));

		params.put("multi", multi);
		params.put("lockRangeSelect", lockRange);
		sendMessage(QuotaHelper.get().getMemberF7FormId(app), new EpbsContext("openMultiF7", params));
	}

	default List<OlapDetailDimMember> getMembersCache(String itemkey, String dimNumber) {
		return getMembersCache(itemkey).get(dimNumber);
	}

	default Map<String, List<OlapDetailDimMember>> getMembersCache(String itemkey) {
		String ckey = itemkey;
		String seria = getPageCache().get(ckey);
		if(StringUtils.isNotEmpty(seria)){
			ObjectSerialUtil.deSerializedBytes(seria);
		}
		// With no cache entry a new empty map is returned, so callers can always put into the
		// result; changes to it are kept only once cacheMembers(itemkey, map) serializes the map
		// back.
		Map<String, List<OlapDetailDimMember>> map = StringUtils.isNotEmpty(seria) ? (Map<String, List<OlapDetailDimMember>>) ObjectSerialUtil.deSerializedBytes(seria) : new HashMap<>(4);
		return map;
	}

	/**
	 * 缓存成员
	 */
	default void cacheMembers(MultiF7Result result, String dimNumber) {
		// A null or empty selection returns early and leaves any earlier cached selection in
		// place, so an empty pick cannot clear a dimension this way.
		if(null==result || CollectionUtils.isEmpty(result.getSelectedMemberList())){
			return;
		}
		List<OlapDetailDimMember> list = result.getSelectedMemberList().stream()
			.map(member->new OlapDetailDimMember(member.getId(), member.getNumber(), member.getName(), member.getScope(),member.getViewId()))
			.collect(Collectors.toList());

		// The selection is written under the item key recorded by the last openMemberF7 call.
		cacheMembers(getMemberF7Key(), dimNumber, list);
	}

	/**
	 * 缓存成员
	 */
	default void cacheMembers(String itemkey, String dimNumber, List<OlapDetailDimMember> members) {
		// This is a read-modify-write of the whole map: the given dimension's list is replaced,
		// and other dimensions cached under the same item key stay as they were.
		Map<String, List<OlapDetailDimMember>> map = getMembersCache(itemkey);
		map.put(dimNumber, members);
		cacheMembers(itemkey, map);
	}

	/**
	 * 缓存成员
	 */
	default void cacheMembers(String itemkey, Map<String, List<OlapDetailDimMember>> map) {
		getPageCache().put(itemkey, ObjectSerialUtil.toByteSerialized(map));
	}

	/**
	 * 获取当前缓存的选成员
	 */
	default String getMemberF7Key() {
		String itemkey = getPageCache().get(Cache_MemberF7Key);
		return itemkey;
	}


}
