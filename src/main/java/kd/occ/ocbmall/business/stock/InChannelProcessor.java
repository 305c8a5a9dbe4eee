/*
 * Lookup helpers for a channel inbound stock bill. Each method builds QFilter conditions, queries
 * one kind of record (channel, channel authorization, warehouse, location, item, lot, serial
 * number, bill type or measure unit) and reduces the hit to an id, flag, list or value. A null
 * input or no match usually gives 0, false, null, zero or an empty list. Most single-row reads go
 * through commonQueryOne and most id lists through queryPrimaryKeys, so their null handling and
 * 9999-id cap apply there. The class holds no fields, so calls share no state and need no order,
 * though results chain: a channel gives its default warehouse, whose location flag and locations
 * follow, and an item gives its material and units. Quantities move between units through
 * calculateDestQty, which gets a rate from getUnitRateConv and rounds through the two
 * dealWithprecision overloads.
 */
package kd.occ.ocbmall.business.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocepfp.common.enums.PrecisionAccountEnum;
import kd.occ.ocepfp.common.util.CollectionUtil;

/**
 * Declares no fields, so every method depends only on its arguments and the database, and the
 * static helpers can be called without an instance.
 */
public class InChannelProcessor extends AbstractFormPlugin {

    /**
     * Returns the matching inbound bill row itself, with billno and supplychannelid, rather than
     * an id; the caller reads supplychannelid from it. Gives null when no bill has this
     * inchannelid.
     */
    public DynamicObject getSupplyChannelId(Long channelId) {
        QFilter filter = new QFilter("inchannelid", "=", channelId);
        DynamicObject inBill = QueryServiceHelper.queryOne("ococic_channelinbill",
                "billno,supplychannelid", filter.toArray());

        return inBill;
    }

    /**
     * Collects the salechannel of every authorization row whose orderchannel is the given channel.
     * Unlike getSupplyChannelFilterIds, it neither requires enable nor skips rows whose
     * salechannel is 0, so the list can hold 0 and repeated ids.
     */
    private List<Long> getIdsFromMdrCustomerAuthorize(Long inChannelId) {
        List<Long> ids = new ArrayList<>(10);
        QFilter customerFilter = new QFilter("orderchannel", "=", inChannelId);
        DynamicObjectCollection result = QueryServiceHelper.query("ocdbd_channel_authorize",
                "salechannel", customerFilter.toArray());
        // The null and size checks let a missing result fall through to the empty list, which
        // preSetSupplyChannelId treats as having no supply channel.
        if (result != null && result.size() > 0) {
            for (DynamicObject dynamicobject : result) {
                ids.add(dynamicobject.getLong("salechannel"));
            }
        }
        return ids;
    }

    /**
     * From the sale channels authorized for the ordering channel, returns one that is enabled, or
     * 0 when none are authorized or none are enabled. Example: authorized ids [11, 12] with only
     * 12 enabled gives 12.
     */
    public Long preSetSupplyChannelId(Long inChannelId) {
        List<Long> ids = getIdsFromMdrCustomerAuthorize(inChannelId);
        // Returning early avoids building an in filter over an empty list.
        if (ids.size() == 0) {
            return 0L;
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("enable", "=", "1"));

        DynamicObject result = QueryServiceHelper.queryOne("ocdbd_channel", "id",
                filter.toArray());
        if (null != result) {
            return result.getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * Static so that static callers such as getDefaultWareHouseIdByChannelId can use it. Any null
     * argument gives null without a query, the same result as no match, so callers need only one
     * null check.
     */
    public static DynamicObject commonQueryOne(String metaName, String targetField, QFilter filter) {
        if (null != metaName && null != targetField && null != filter) {
            DynamicObject result = QueryServiceHelper.queryOne(metaName, targetField,
                    filter.toArray());

            return result;
        }
        return null;
    }

    /**
     * Returns at most 9999 primary keys, converted to Long; rows beyond that count are not
     * returned. Null arguments, a null result or no match all give a new empty list, so callers
     * can iterate without checking for null.
     */
    public List<Long> queryPrimaryKeys(String metaName, QFilter filter) {
        if (null != metaName && null != filter) {
            List<Object> queryIds = QueryServiceHelper.queryPrimaryKeys(metaName,
                    filter.toArray(), null, 9999);
            if (queryIds != null && !queryIds.isEmpty()) {
                return CollectionUtil.convertToLong(queryIds);
            } else {
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }

    // 根据店铺id获取店铺币种
    public Long getCurrencyID(Long inChannelID) {
        // A null id yields 0 without querying; 0 also means the channel row was not found.
        if (inChannelID == null) {
            return 0L;
        }

        QFilter idFilter = new QFilter("id", "=", inChannelID);
        DynamicObject channelObj = commonQueryOne("ocdbd_channel", "currency", idFilter);

        if (channelObj != null) {
            return channelObj.getLong("currency");
        }

        return 0L;
    }

    // 根据店铺id获取默认仓库
    public Long getWareHouseID(Long inChannelID) {
        if (inChannelID == null) {
            return 0L;
        }

        // A default warehouse must meet all four conditions: owned by the channel, flagged
        // default, enabled and status C. The chained and() calls combine them on channelidFilter,
        // which alone is passed to the query.
        QFilter channelidFilter = new QFilter("ownerchannelid", "=", inChannelID);
        QFilter defaultFilter = new QFilter("isdefault", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");

        channelidFilter.and(defaultFilter);
        channelidFilter.and(enableFilter);
        channelidFilter.and(statusFilter);

        // Only one id comes back even if several warehouses match; 0 means the channel has no
        // warehouse meeting all four conditions.
        DynamicObject warehouseObj = commonQueryOne("ococic_warehouse", "id", channelidFilter);

        if (warehouseObj != null) {
            return warehouseObj.getLong("id");
        }

        return 0L;
    }

    // 根据仓库id查询是否启用库位号
    public Boolean whetherEnableWarehouseLocation(Long warehouseId) {
        if (warehouseId == null) {
            return false;
        }

        // Answers by existence: the row is found only when enablelocation is 1, so a missing
        // warehouse and one without locations both give false.
        QFilter idFilter = new QFilter("id", "=", warehouseId);
        QFilter enablelocationFilter = new QFilter("enablelocation", "=", "1");

        idFilter.and(enablelocationFilter);
        DynamicObject locationObj = commonQueryOne("ococic_warehouse", "id", idFilter);

        if (locationObj != null) {
            return true;
        }

        return false;
    }

    // 根据仓库id获取默认库位
    public Long getDefaultLocationId(Long warehouseId) {
        if (warehouseId == null) {
            return 0L;
        }

        // Returns the enabled location flagged default under the warehouse, or 0 for a null
        // warehouse or when there is no such location.
        QFilter warehouseidFilter = new QFilter("warehouseid", "=", warehouseId);
        QFilter isDefaultFilter = new QFilter("isdefault", "=", true);
        QFilter isEnableFilter = new QFilter("enable", "=", "1");

        warehouseidFilter.and(isDefaultFilter);
        warehouseidFilter.and(isEnableFilter);

        DynamicObject locationObj = commonQueryOne("ococic_location", "id", warehouseidFilter);

        if (locationObj != null) {
            return locationObj.getLong("id");
        }
        return 0L;
    }

    // 根据物品id获取库存单位id
    public Long getStockUnit(Long itemId) {
        if (itemId == null) {
            return 0L;
        }

        // Reads stockunit, the same field getunitId reads; 0 for a null or missing item.
        QFilter idFilter = new QFilter("id", "=", itemId);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "stockunit", idFilter);

        if (itemObj != null) {
            return itemObj.getLong("stockunit");
        }

        return 0L;
    }

    // 根据物品id获取物料id
    public Long getMaterialId(Long itemId) {
        if (itemId == null) {
            return 0L;
        }

        QFilter idFilter = new QFilter("id", "=", itemId);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "material", idFilter);

        if (itemObj != null) {
            return itemObj.getLong("material");
        }

        return 0L;
    }

    /**
     * Same field and fallbacks as getStockUnit: it returns the item's stockunit, not a separate
     * unit field.
     */
    public Long getunitId(Long itemId) {
        if (itemId == null) {
            return 0L;
        }

        QFilter idFilter = new QFilter("id", "=", itemId);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "stockunit", idFilter);

        if (itemObj != null) {
            return itemObj.getLong("stockunit");
        }

        return 0L;
    }

    /**
     * Lookup and fallback are identical to getStockBaseUnit; both read baseunit.
     */
    public Long getBaseunitId(Long itemId) {
        if (itemId == null) {
            return 0L;
        }

        QFilter idFilter = new QFilter("id", "=", itemId);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "baseunit", idFilter);

        if (itemObj != null) {
            return itemObj.getLong("baseunit");
        }

        return 0L;
    }

    // 根据物品id获取默认基本单位
    public Long getStockBaseUnit(Long itemId) {
        if (itemId == null) {
            return 0L;
        }

        QFilter idFilter = new QFilter("id", "=", itemId);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "baseunit", idFilter);

        if (itemObj != null) {
            return itemObj.getLong("baseunit");
        }

        return 0L;
    }

    // 根据物品id获取默认副单位
    public Long getAssistUnit(Long itemId) {
        if (itemId == null) {
            return 0L;
        }

        // Returns the item's assistunit id, or 0 when the item id is null or the item is not
        // found.
        QFilter idFilter = new QFilter("id", "=", itemId);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "assistunit", idFilter);

        if (itemObj != null) {
            return itemObj.getLong("assistunit");
        }

        return 0L;
    }

    // 根据物品id获取已启用序列号物品的序列号单位
    public Long getSerialUnit(Long itemId) {
        if (itemId == null) {
            return 0L;
        }

        // The enableserial condition means an item that exists but has serial numbers turned off
        // also yields 0; getSerialValue reads the same field without this condition.
        QFilter idFilter = new QFilter("id", "=", itemId);
        QFilter enableSerialFilter = new QFilter("enableserial", "=", "1");

        idFilter.and(enableSerialFilter);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "serialunit", idFilter);

        if (itemObj != null) {
            return itemObj.getLong("serialunit");
        }

        return 0L;
    }

    // 根据物品id获取单位组id
    public Long getItemUnitGroupId(Long itemId) {
        Long groupId = 0L;
        if (itemId == null) {
            return groupId;
        }

        QFilter idFilter = new QFilter("id", "=", itemId);
        // Loads the item with its baseunit reference so the unit group can be reached through it;
        // groupId stays 0 when no item is loaded.
        DynamicObject[] itemObj = BusinessDataServiceHelper.load("ocdbd_iteminfo",
                "baseunit, group", new QFilter[] {idFilter});

        if (itemObj != null && itemObj.length > 0) {
            // Follows item, then base unit, then group, and casts the group's primary key to Long.
            // The result is the unit group of the base unit, the kind of group id that
            // getUnitFilterRange filters on.
            groupId = (Long) itemObj[0].getDynamicObject("baseunit").getDynamicObject("group")
                    .getPkValue();
        }
        return groupId;
    }

    /**
     * Same lookup as getMaterialId, but it returns a primitive long.
     */
    public long getMaterial(Long itemId) {
        if (itemId == null) {
            return 0L;
        }

        QFilter idFilter = new QFilter("id", "=", itemId);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "material", idFilter);

        if (itemObj != null) {
            return itemObj.getLong("material");
        }

        return 0L;
    }

    /**
     * Returns costprice as stored, with no rounding; a null item or a missing row gives
     * BigDecimal.ZERO rather than null.
     */
    public BigDecimal getPrice(Long itemId) {
        if (itemId == null) {
            return BigDecimal.ZERO;
        }

        QFilter idFilter = new QFilter("id", "=", itemId);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "costprice", idFilter);

        if (itemObj != null) {
            return itemObj.getBigDecimal("costprice");
        }

        return BigDecimal.ZERO;
    }

    public String getItemName(Long itemId) {
        if (itemId == null) {
            return null;
        }

        // Returns the item's name, or null for a null or missing item.
        QFilter idFilter = new QFilter("id", "=", itemId);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "name", idFilter);

        if (itemObj != null) {
            System.out.println("name:");
            System.out.println(itemObj.getString("name"));
            System.out.println("name_end:");
            return itemObj.getString("name");
        }

        return null;
    }

    public Long getStockType() {
        // Matches the preset, enabled stock type whose name equals the localized text loaded
        // through ResManager, so the match depends on the resource for the current language; 0
        // when no row matches.
        QFilter nameFilter =
                new QFilter("name", "=", ResManager.loadKDString("普通", "InChannelProcessor_0",
                        "occ-ocbmall-business", new Object[0]));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter ispresetFilter = new QFilter("ispreset", "=", "1");

        DynamicObject result = BusinessDataServiceHelper.loadSingle("ococic_stocktype", "id",
                new QFilter[] {nameFilter, enableFilter, ispresetFilter});

        if (result != null) {
            return result.getLong("id");
        }

        return 0L;
    }

    public Long getStockStatus() {
        // Same pattern as getStockType, applied to ococic_stockstatus with its own resource key.
        QFilter nameFilter =
                new QFilter("name", "=", ResManager.loadKDString("可用", "InChannelProcessor_1",
                        "occ-ocbmall-business", new Object[0]));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter ispresetFilter = new QFilter("ispreset", "=", "1");

        DynamicObject result = BusinessDataServiceHelper.loadSingle("ococic_stockstatus", "id",
                new QFilter[] {nameFilter, enableFilter, ispresetFilter});

        if (result != null) {
            return result.getLong("id");
        }

        return 0L;
    }

    public String getItemModel(Long itemId) {
        if (itemId == null) {
            return null;
        }

        // Returns modelnum, or null for a null or missing item.
        QFilter idFilter = new QFilter("id", "=", itemId);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "modelnum", idFilter);

        if (itemObj != null) {
            return itemObj.getString("modelnum");
        }

        return null;
    }

    public boolean whetherEnableAttr(Long itemId) {
        // Gives false for every item, without a query.
        return false;
    }

    public boolean whetherEnableLot(Long itemId) {
        if (itemId == null) {
            return false;
        }

        QFilter idFilter = new QFilter("id", "=", itemId);
        // Selects id alongside enablelot but reads only enablelot; the result is true only when
        // the item is found and that flag is set.
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "id,enablelot", idFilter);

        if (itemObj != null) {
            if (itemObj.getBoolean("enablelot") == false) {
                return false;
            }

            return true;
        }

        return false;
    }

    public boolean whetherEnableSEQ(Long itemId) {
        if (itemId == null) {
            return false;
        }

        QFilter idFilter = new QFilter("id", "=", itemId);
        // Unlike whetherEnableLot, the flag is tested in the filter, so the answer is whether a
        // matching row exists at all.
        QFilter enableserialFilter = new QFilter("enableserial", "=", true);

        idFilter.and(enableserialFilter);
        DynamicObject itemObj = commonQueryOne("ocdbd_iteminfo", "id", idFilter);

        if (itemObj != null) {
            return true;
        }

        return false;
    }

    public Long getSerialValue(Long itemId) {
        if (itemId == null) {
            return 0L;
        }

        // Does not check enableserial, so it can return a unit for items whose serial numbers are
        // off; getSerialUnit applies that check.
        QFilter idFilter = new QFilter("id", "=", itemId);

        // 通过itemId获取序列号单位字段值
        DynamicObject newItemObj = commonQueryOne("ocdbd_iteminfo", "serialunit", idFilter);

        if (newItemObj != null) {
            return newItemObj.getLong("serialunit");
        }

        return 0L;
    }

    public Long getSaleOrg(Long inChannelID) {
        if (inChannelID == null) {
            return 0L;
        }

        QFilter idfilter = new QFilter("id", "=", inChannelID);
        DynamicObject channelObj = commonQueryOne("ocdbd_channel", "saleorg", idfilter);

        if (channelObj == null) {
            return 0L;
        }

        // The second query confirms the channel's sale org exists in bos_org. A saleorg of 0, or
        // an id absent from bos_org, ends as 0.
        Long saleOrgId = channelObj.getLong("saleorg");
        QFilter bosfilter = new QFilter("id", "=", saleOrgId);
        DynamicObject targetIdObj = commonQueryOne("bos_org", "id", bosfilter);

        if (targetIdObj != null) {
            return targetIdObj.getLong("id");
        }

        return 0L;
    }

    // 入库单店铺是否有库存功能判断，true为有，false为无
    public Boolean inChannelStockFuncCheck(Long inChannelID) {
        // A null or 0 id returns false without querying. The channel qualifies when any of its
        // function entries has number 003.
        if (inChannelID == null || inChannelID == 0) {
            return false;
        }

        QFilter idfilter = new QFilter("id", "=", inChannelID);
        QFilter stockFuncFilter = new QFilter("channelfunctions.fbasedataid.number", "=", "003"); // 有库存功能
        idfilter.and(stockFuncFilter);
        // The id is selected only to test whether a row exists; any matching channel row gives
        // true.
        DynamicObject targetIdObj = commonQueryOne("ocdbd_channel", "id", idfilter);

        if (targetIdObj != null) {
            return true;
        }
        return false;
    }

    // 渠道类型为D或F时返回该店铺id，否则按销售组织取内部渠道id
    public Long getsellOrgChannelId(Long inChannelID, Long saleOrgId) {

        // The two stages run in order. When the channel, its type or the D/F match is missing,
        // control falls through to the sale org lookup instead of returning.
        if (inChannelID != null) {
            QFilter idfilter = new QFilter("id", "=", inChannelID);
            DynamicObject channelObj = commonQueryOne("ocdbd_channel", "channeltype", idfilter);

            if (channelObj != null) {
                QFilter channelTypeIdFilter =
                        new QFilter("id", "=", channelObj.getLong("channeltype"));
                DynamicObject channelType = commonQueryOne("ocdbd_channel_type",
                        "id,typeid", channelTypeIdFilter);

                if (channelType != null) {
                    if (channelType.getString("typeid").equals("D")
                            || channelType.getString("typeid").equals("F")) {
                        return inChannelID;
                    }
                }
            }
        }

        // Fallback: an enabled internal channel with status C belonging to the sale org. A null
        // saleOrgId or no such channel gives 0. Example: a channel whose type is neither D nor F,
        // with saleOrgId 100, yields the internal channel of org 100 if one exists.
        if (saleOrgId != null) {
            QFilter saleOrgFilter = new QFilter("saleorg", "=", saleOrgId);
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", true);
            // 店铺中的是否内部字段
            QFilter innerOrg = new QFilter("isinnerorg", "=", true);

            saleOrgFilter.and(status);
            saleOrgFilter.and(enable);
            saleOrgFilter.and(innerOrg);

            DynamicObject channelObj = commonQueryOne("ocdbd_channel", "id", saleOrgFilter);
            if (channelObj != null) {
                return channelObj.getLong("id");
            }
        }

        return 0L;
    }

    // 校验批号是否存在
    public boolean checkLotNumberExist(String number, String itemId) {
        // Takes itemId as a String, unlike getIdByItemIdAndLotNumber. True when any lot with that
        // number belongs to the item, whatever its enable flag.
        boolean status = false;
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter itemidFilter = new QFilter("itemid", "=", itemId);
        numberFilter.and(itemidFilter);

        DynamicObject obj = commonQueryOne("ococic_lot", "id", numberFilter);

        if (null != obj) {
            status = true;
        }

        return status;
    }

    // 根据物品id和批号获取批号id
    public Long getIdByItemIdAndLotNumber(Long itemid, String number) {
        // Lot numbers are matched only within the item, so the same number under another item is
        // not found and the result stays 0.
        Long rs = 0L;
        QFilter itemidFilter = new QFilter("itemid", "=", itemid);
        QFilter idFilter = new QFilter("number", "=", number);
        itemidFilter.and(idFilter);

        DynamicObject obj = commonQueryOne("ococic_lot", "id", itemidFilter);
        if (null != obj) {
            rs = obj.getLong("id");
        }

        return rs;
    }

    // 根据店铺id过滤仓库id
    public List<Long> getWareHouseFilter(Long inChannelID) {
        List<Long> ids = new ArrayList<>(10);

        if (inChannelID == null) {
            return ids;
        }

        // Candidate warehouses for the channel: owned by it, enabled and in status C, without the
        // default flag that getWareHouseID requires. At most 9999 ids come back through
        // queryPrimaryKeys.
        QFilter channelidFilter = new QFilter("ownerchannelid", "=", inChannelID);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");

        channelidFilter.and(enableFilter);
        channelidFilter.and(statusFilter);

        return queryPrimaryKeys("ococic_warehouse", channelidFilter);
    }

    // 所有入库单中的物品id
    @Deprecated
    public List<Long> getItemIds() {
        List<Long> ids = new ArrayList<>(10);

        String seletfield = "billentry.itemid,billentry.itemid.id";
        // 加载全部入库单的分录物品
        DynamicObject[] orderArray =
                BusinessDataServiceHelper.load("ococic_channelinbill", seletfield, null);

        for (DynamicObject order : orderArray) {
            DynamicObjectCollection doc = order.getDynamicObjectCollection("billentry");
            for (DynamicObject eachRow : doc) {
                ids.add(eachRow.getLong("itemid.id"));
            }
        }

        return ids;
    }

    // 根据店铺id获取默认仓库id
    public static Long getDefaultWareHouseIdByChannelId(Long inChannelID) {
        // Static counterpart of getWareHouseID with the same four conditions. Unlike
        // getWareHouseID, it has no early return for a null channel id.
        QFilter channelidFilter = new QFilter("ownerchannelid", "=", inChannelID);
        QFilter defaultFilter = new QFilter("isdefault", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");

        channelidFilter.and(defaultFilter);
        channelidFilter.and(enableFilter);
        channelidFilter.and(statusFilter);

        DynamicObject warehouseObj = commonQueryOne("ococic_warehouse", "id", channelidFilter);

        if (warehouseObj != null) {
            return warehouseObj.getLong("id");
        }

        return 0L;
    }

    // 根据仓库过滤库位
    public List<Long> getLocationIdFilter(Long warehouseId) {
        List<Long> ids = new ArrayList<>(10);

        // 如果传进来的仓库id为空，则返回空list
        if (warehouseId == null) {
            return ids;
        }

        // Returns every enabled location of the warehouse, default or not, up to 9999 ids.
        QFilter warehouseidFilter = new QFilter("warehouseid", "=", warehouseId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        warehouseidFilter.and(enableFilter);

        return queryPrimaryKeys("ococic_location", warehouseidFilter);
    }

    // 供货渠道字段取值范围
    public List<Long> getSupplyChannelFilterIds(Long channelId) {
        List<Long> ids = new ArrayList<>();
        if (channelId == null) {
            return ids;
        }

        // Rows with a nonzero salechannel name a concrete sale channel; getSaleOrgFilterIds reads
        // the complementary rows where salechannel is 0. Only enabled rows count. Example: rows
        // (salechannel 5, org 1) and (salechannel 0, org 2) give [5] here and [2] there.
        QFilter filter = new QFilter("orderchannel", "=", channelId);
        filter.and("salechannel", "!=", 0L);
        filter.and("enable", "=", "1");

        DynamicObjectCollection datas = QueryServiceHelper.query("ocdbd_channel_authorize",
                String.join(",", "salechannel", "saleorg", "orderchannel"), filter.toArray());
        if (datas != null && datas.size() > 0) {
            for (DynamicObject data : datas) {
                ids.add(data.getLong("salechannel"));
            }
        }

        return ids;
    }

    // 过滤销售组织id
    public List<Long> getSaleOrgFilterIds(Long channelId) {
        List<Long> ids = new ArrayList<>();
        if (channelId == null) {
            return ids;
        }

        // Rows with salechannel 0 authorize at the org level, so their saleorg is collected; the
        // selected salechannel and orderchannel columns are not read.
        QFilter filter = new QFilter("orderchannel", "=", channelId);
        filter.and("salechannel", "=", 0L);
        filter.and("enable", "=", "1");

        DynamicObjectCollection datas = QueryServiceHelper.query("ocdbd_channel_authorize",
                String.join(",", "salechannel", "saleorg", "orderchannel"), filter.toArray());
        if (datas != null && datas.size() > 0) {
            for (DynamicObject data : datas) {
                ids.add(data.getLong("saleorg"));
            }
        }

        return ids;
    }

    // 根据物品id过滤批号id
    public List<Long> filterLotIdByItemId(Long itemId, QFilter auxptyFilter) {
        List<Long> ids = new ArrayList<>(10);

        if (itemId == null) {
            return ids;
        }

        QFilter itemIdFilter = new QFilter("itemid", "=", itemId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        itemIdFilter.and(enableFilter);

        // The optional auxptyFilter narrows the lots further. Null skips it, leaving every enabled
        // lot of the item.
        if (auxptyFilter != null) {
            itemIdFilter.and(auxptyFilter);
        }

        return queryPrimaryKeys("ococic_lot", itemIdFilter);
    }

    // 根据物品过滤序列号
    public List<Long> filterSQNIdByItemId(Long itemId, QFilter auxptyFilter) {
        List<Long> ids = new ArrayList<>(10);

        if (itemId == null) {
            return ids;
        }

        // No enable condition is applied to serial records, and auxptyFilter is always ANDed in,
        // unlike in filterLotIdByItemId.
        QFilter itemIdFilter = new QFilter("itemid", "=", itemId);
        itemIdFilter.and(auxptyFilter);

        return queryPrimaryKeys("ococic_snmainfile", itemIdFilter);
    }

    // 通过批号id获取批号实体
    public DynamicObject getLotDateCollection(Long lotId) {
        // Loads the full lot entity, with all its fields, by primary key.
        return BusinessDataServiceHelper.loadSingle(lotId, "ococic_lot");
    }

    // 通过单据标识过滤单据类型id
    public List<Long> filterBillTypeByBillFormId(String billFormId) {
        // Returns the ids of enabled bill types in status C for the given form id, capped at 9999.
        QFilter nameFilter = new QFilter("billformid", "=", billFormId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        nameFilter.and(enableFilter);
        nameFilter.and(statusFilter);

        return queryPrimaryKeys("bos_billtype", nameFilter);
    }

    // 获取入库单默认单据类型
    public Long getDefaultBillTypeId() {
        // Uses the same conditions as filterBillTypeByBillFormId, fixed to the inbound bill form,
        // plus isdefault; 0 when no default type exists.
        QFilter nameFilter = new QFilter("billformid", "=", "ococic_channelinbill");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter defaultFilter = new QFilter("isdefault", "=", "1");

        nameFilter.and(enableFilter);
        nameFilter.and(statusFilter);
        nameFilter.and(defaultFilter);

        DynamicObject obj = commonQueryOne("bos_billtype", "id", nameFilter);

        if (obj != null) {
            return obj.getLong("id");
        }

        return 0L;
    }

    public boolean getInWay(Long id) {
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject obj = commonQueryOne("bos_billtype", "number", idFilter);

        if (obj != null) {
            // Returns false only for the bill type whose number equals ococic_in_sys004, compared
            // ignoring case. Any other type, and an id with no bill type row, gives true.
            if (obj.getString("number").equalsIgnoreCase("ococic_in_sys004")) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * Overload without the aux property filter and without a null check on itemId; it keeps the
     * enable condition.
     */
    public List<Long> filterLotIdByItemId(Long itemId) {
        QFilter itemIdFilter = new QFilter("itemid", "=", itemId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        itemIdFilter.and(enableFilter);

        return queryPrimaryKeys("ococic_lot", itemIdFilter);
    }

    public DynamicObjectCollection filterSEQbySEQNum(Set<String> SEQSet) {
        // Fetches serial records whose number is in the set. String.join with a single argument
        // returns it unchanged, so the field list is the literal. Numbers with no record are
        // absent from the result.
        QFilter filter = new QFilter("number", "in", SEQSet.toArray());
        DynamicObjectCollection doc = QueryServiceHelper.query("ococic_snmainfile",
                String.join(",",
                        "id, number, snstatus, lotid, lotnum, itemid, auxptyid, projectid, productdate, effectivedate"),
                filter.toArray());

        return doc;
    }

    // 获取当前用户可见的、有库存功能的非内部渠道
    public List<Long> getInChannelFilterRage() {
        // Combines five conditions: not internal, status C, enabled, a function entry numbered
        // 003, and the owner filter from UserUtil. The result is capped at 9999 ids.
        QFilter isinnerorgFilter = new QFilter("isinnerorg", "=", false);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter numberFilter = new QFilter("channelfunctions.fbasedataid.number", "=", "003");

        isinnerorgFilter.and(statusFilter);
        isinnerorgFilter.and(enableFilter);
        isinnerorgFilter.and(numberFilter);
        isinnerorgFilter.and(UserUtil.getCommonUserOwnersFilter());

        return queryPrimaryKeys("ocdbd_channel", isinnerorgFilter);
    }

    // 单位过滤
    public List<Long> getUnitFilterRange(Long groupId, Long itemId, Long materialId) {
        List<Long> ids = new ArrayList<>(10);

        // Only itemId gates the query: 0 or negative gives an empty list. Otherwise every unit in
        // groupId's group is returned; for example, itemId 8 with groupId 3 gives all measure
        // units of group 3.
        if (itemId.compareTo(0L) <= 0) {
            return ids;
        }

        QFilter groupFilter = new QFilter("group", "=", groupId);
        return queryPrimaryKeys("bd_measureunits", groupFilter);
    }

    /**
     * Converts a quantity between units of a material: the rate from getUnitRateConv is fixed at
     * 10 decimals, multiplied by srcQty, then rounded to the destination unit's precision. Any id
     * that is not positive leaves the result at zero. Example: 3 with rate 12.0000000000 gives
     * 36.0000000000, then 36.00 for a unit of precision 2.
     */
    public static BigDecimal calculateDestQty(BigDecimal srcQty, Long materialId, Long srcUnitId,
            Long desUnitId) {
        BigDecimal unitRate = null;

        if (materialId > 0 && srcUnitId > 0 && desUnitId > 0) {
            // 通过物料id、源单位、目标单位获取单位转换率
            unitRate = getUnitRateConv(materialId, srcUnitId, desUnitId);
        }

        BigDecimal destQty = BigDecimal.ZERO;
        // getUnitRateConv never returns null, so this branch runs whenever all three ids were
        // positive; a failed conversion yields rate 0 and therefore quantity 0.
        if (unitRate != null) {
            unitRate = unitRate.setScale(10, BigDecimal.ROUND_HALF_UP);
            // The product's scale is the sum of srcQty's scale and 10, and dealWithprecision then
            // reduces it to the unit's precision.
            destQty = srcQty.multiply(unitRate);
            destQty = dealWithprecision(desUnitId.longValue(), destQty);
        }
        return destQty;
    }

    /**
     * Returns destination units per source unit as the conversion's numerator divided by its
     * denominator, to 10 decimals, half-up. A null material or a null or zero unit id gives 0, and
     * equal units give 1 without a lookup. Example: numerator 1 and denominator 3 give
     * 0.3333333333.
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        BigDecimal unitRate = null;
        if (materialId == null || srcUnitId == null || srcUnitId.longValue() == 0
                || desUnitId == null || desUnitId.longValue() == 0) {
            unitRate = BigDecimal.ZERO;
        } else if (srcUnitId.longValue() == desUnitId.longValue()) {
            unitRate = BigDecimal.ONE;
        } else {
            // Any exception from the lookup or the division, including division by a zero
            // denominator, is swallowed and ends as rate 0.
            try {
                DynamicObject muConv =
                        BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
                // A zero numerator counts as no conversion: the rate stays null and becomes 0
                // below.
                if (muConv != null && muConv.getInt("numerator") != 0) {
                    unitRate = new BigDecimal(muConv.getInt("numerator")).divide(
                            new BigDecimal(muConv.getInt("denominator")), 10,
                            BigDecimal.ROUND_HALF_UP);
                }
            } catch (Exception ignored) {
            }
        }
        if (unitRate == null) {
            unitRate = BigDecimal.ZERO;
        }
        return unitRate;
    }

    public static BigDecimal dealWithprecision(long unitId, BigDecimal srcQty) {
        // A unit id that is not positive, or a unit that is not found, returns srcQty unchanged
        // and unrounded.
        if (unitId <= 0) {
            return srcQty;
        }
        QFilter qFilter = new QFilter("id", "=", unitId);
        String selectFields = "id,precisionaccount,precision";
        DynamicObjectCollection unitColl = BaseDataServiceHelper
                .queryBaseData("bd_measureunits", 0L, qFilter, selectFields);
        if (unitColl == null || unitColl.size() == 0) {
            return srcQty;
        }
        return dealWithprecision(unitColl.get(0), srcQty);
    }

    public static BigDecimal dealWithprecision(DynamicObject unitDynObj, BigDecimal srcQty) {
        if (unitDynObj == null) {
            return srcQty;
        }
        // Sets the scale to the unit's precision, using the rounding mode that
        // PrecisionAccountEnum maps from precisionaccount. Example: precision 2 with a half-up
        // mapping turns 1.005 into 1.01.
        return srcQty.setScale(unitDynObj.getInt("precision"),
                PrecisionAccountEnum.getEnumByVal(unitDynObj.getInt("precisionaccount")));
    }
}
