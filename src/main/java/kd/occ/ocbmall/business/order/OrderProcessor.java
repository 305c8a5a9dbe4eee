/*
 * Serves the mall ordering side. It lists the items an ordering channel may buy from a sale org or
 * sale channel, resolves item prices through a chain of price sources, keeps the current user's
 * cart rows, and moves sale orders between status A and status B. It also builds the account
 * records and amount splits that order submit, cancel and payment checks need. Every
 * item-visibility query starts from the filters of getMarketableItemFilter, and the list, count,
 * top-ordered and grouped-by-type methods all reuse the same paged id query. The amount methods
 * change loaded sale-order objects in place and do not save them; saveSaleOrderPaystatus is the
 * one that saves its own orders.
 */
package kd.occ.ocbmall.business.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.flex.FlexHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.entity.AccountRecord;
import kd.occ.ocbase.common.entity.ISetAccountRecord;
import kd.occ.ocbase.common.entity.ItemSup;
import kd.occ.ocbase.common.entity.OrderRecCheckResult;
import kd.occ.ocbase.common.entity.PromotionDetailParams;
import kd.occ.ocbase.common.enums.AccountPoolTypeEnum;
import kd.occ.ocbase.common.enums.AccountUpdateTypeEnum;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.status.SaleOrderReceStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.PictureUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbmall.business.channel.CustomerHelper;
import kd.occ.ocbmall.business.stock.InChannelProcessor;
import kd.occ.ocepfp.common.entity.PageResult;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.DateUtil;
import kd.occ.ocepfp.common.util.LogUtil;
import kd.occ.ocepfp.common.util.StringUtil;

/**
 * Holds no instance fields, only a static logger and two static select-field strings. One instance
 * can therefore serve any number of calls, and the account-record methods are static so they can
 * be used without an instance.
 */
public class OrderProcessor {

    /**
     * Shared by all instances. It logs flex-data save failures, unit conversion errors and the
     * size of the grouped marketable-item map.
     */
    protected static Log logger = LogFactory.getLog(OrderProcessor.class);

    /**
     * 获取上架商品信息时，商品信息查询的字段
     */
    private static final String marketItemSelectField = String.join(",", "id","name","number","modelnum","thumbnail","picture1"
            ,"picture2","picture3","picture4","picture5","orderunit","orderunit.id","orderunit.name","orderunit.precision"
            ,"enable","conversionfor","itembrands","material","material.isuseauxpty","material.taxrate.id","material.taxrate"
            ,"material.taxrate.taxrate","assistunit","assistunit.id","assistunit.name","baseunit.id","baseunit.name"
            ,"barcodenumber", "isspecifykneadprice", "kneadprice");

    /**
     * 分页获取上架商品价格信息时，商品信息查询的字段
     */
    private static final String priceItemSelectField = String.join(",","owner","owner.name","customer","customer.name","item","item.name"
            ,"assistattr","price","unit","unit.name","unit.precision");

    /**
     * 分页获取己方上架商品信息返回page
     *
     * @param saleOrgId
     * @param saleChannelId
     * @param orderChannelId
     * @param searchFilter
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public PageResult getMarketableGoodsPageResult(long saleOrgId, long saleChannelId, long orderChannelId, QFilter searchFilter, final int pageIndex, final int pageSize) {
        // The count handed to PageResult is the number of rows on this page only, at most
        // pageSize. getMarketableGoodsRecordCount gives the count across all pages.
        DynamicObjectCollection marketableItems = this.getMarketableGoods(saleOrgId,saleChannelId,orderChannelId,searchFilter,pageIndex,pageSize);
        return new PageResult(marketableItems.size(),marketableItems);
    }

    /**
     * 分页获取己方上架商品ID列表
     *
     * @param saleOrgId
     * @param saleChannelId
     * @param orderChannelId
     * @param searchFilter
     * @param pageIndex
     * @param pageSize
     * @return
     */
    public List<Long> getMarketableGoodsId(long saleOrgId, long saleChannelId, long orderChannelId, QFilter searchFilter, final int pageIndex, final int pageSize) {
        // When the helper returns null, the method skips the query and returns an empty list.
        // Otherwise searchFilter is added to the returned list itself before it is applied.
        List<QFilter> filter = getMarketableItemFilter( saleOrgId,  saleChannelId,  orderChannelId) ;
        if(filter !=null){
            if(searchFilter!=null){
                filter.add(searchFilter);
            }
            // Page numbers are 1-based, and an index of 0 or 1 both start at row 0. Example:
            // pageIndex 3 with pageSize 20 skips (3-1)*20 = 40 rows, so the page covers rows 40 to
            // 59.
            int fromIndex = (pageIndex<=1)?0 :((pageIndex-1) * pageSize);

            List<Long> itemIds = new ArrayList<>();
            // Only ids are read here, in descending id order. The DataSet is closed by
            // try-with-resources even when iteration throws.
            try (DataSet dataSet = ORM.create().queryDataSet("occ.ocepfp.marketGoods", "ocdbd_iteminfo", "id", filter.toArray(new QFilter[0]), " id desc ", fromIndex, pageSize)) {
                dataSet.forEach((r) -> {
                    itemIds.add(r.getLong("id"));
                });
            }
            return itemIds;
        }
        return new ArrayList<>();
    }

    /**
     * Uses the same filters as getMarketableGoodsId but without paging, so it gives the total that
     * goes with the paged id lists. It returns 0 when the helper yields no filters.
     */
    public int getMarketableGoodsRecordCount(long saleOrgId, long saleChannelId, long orderChannelId, QFilter searchFilter) {
        List<QFilter> filter = getMarketableItemFilter( saleOrgId,  saleChannelId,  orderChannelId) ;
        if(filter !=null){
            if(searchFilter!=null){
                filter.add(searchFilter);
            }
            return ORM.create().count("occ.ocepfp.marketGoodsCount", "ocdbd_iteminfo", "id", filter.toArray(new QFilter[0]));
        }
        return 0;
    }


    /**
     * Loads in two steps: first one page of marketable ids, then the full item fields for those
     * ids. The second query has an 'in' filter and no ordering, so its row order need not follow
     * the descending id order of the first step.
     */
    public DynamicObjectCollection getMarketableGoods(long saleOrgId, long saleChannelId, long orderChannelId, QFilter searchFilter, final int pageIndex, final int pageSize) {
        List<Long> idList = this.getMarketableGoodsId( saleOrgId, saleChannelId,  orderChannelId, searchFilter, pageIndex,  pageSize);

        // An empty page returns a new empty collection, so no 'in' query runs with an empty id
        // list.
        if(idList == null || idList.size() == 0){
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("id","in",idList);

        DynamicObjectCollection itemAndClass_Entitys = QueryServiceHelper.query("ocdbd_iteminfo",marketItemSelectField,filter.toArray());

        // Rewrites each thumbnail in place, from its stored value to a server picture URL.
        // picture1 to picture5 keep their stored values.
        itemAndClass_Entitys.forEach((r) -> {
            r.set("thumbnail", PictureUtil.getServerPictureUrl(r.getString("thumbnail")));
        });

        return itemAndClass_Entitys;
    }


    /**
     * 获取上架商品Filter
     *
     * @param saleOrgId 销售组织
     * @param saleChannelId 销售渠道
     * @param orderChannelId 下单渠道
     * @return
     */
    public List<QFilter> getMarketableItemFilter (long saleOrgId, long saleChannelId, long orderChannelId) {

        // A sale channel id of 0 selects the org-level item control rules; any other value applies
        // the sale-channel rules. Either helper may return null, and the callers in this class
        // then return an empty list or zero.
        if (saleChannelId == 0 ){
            return ItemNSaleControlUtil.getItemFilterBySaleOrg(saleOrgId, orderChannelId);
        }else {
            return ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId,saleChannelId,orderChannelId);
        }
    }


    /**
     * 获取商品销售价格组成的动态实体集合
     *
     * @param  saleCustomerId
     * @param  itemInfo 商品ID的list
     * @param  orderCustomerId 下单客户ID
     * @return
     */

    public DynamicObjectCollection getGoodsPrice(List<Map<String,String>> itemInfo, long saleCustomerId,long orderCustomerId){

        // Finds one price per item/assistattr pair in three passes of falling priority. The first
        // pass reads policies for this exact ordering customer, the second reads customer-group
        // policies through the channel authorization, and the third reads master item prices. Each
        // pass only looks for keys still left in item_cu_skuMap, because priceCollectionSet
        // removes the keys it matches.
        DynamicObjectCollection priceResult = new DynamicObjectCollection();

        // Null or empty input returns an empty collection and runs no query.
        if(itemInfo == null || itemInfo.size() ==0){
            return priceResult;
        }

        Map<String,Object> item_cu_skuMap = null;
        // Each key is the item and assistattr values of one input map joined by an underscore, and
        // each value is the item id used in the 'in' filters. When two maps give the same key, the
        // first is kept. A map without assistattr gives a key ending in _null, which can only
        // match through the item's no-attribute price.
        item_cu_skuMap = itemInfo.stream().collect(Collectors.toMap(k -> k.get("item")+"_"+k.get("assistattr"),v -> v.get("item"),(m1,m2) -> m1));
        // Pass one reads price policies owned by the sale customer and set for this exact ordering
        // customer.
        QFilter filter = new QFilter("owner", "=", saleCustomerId);
        filter.and(new QFilter("customer", "=", orderCustomerId));
        filter.and(new QFilter("item", "in", item_cu_skuMap.values()));
        DynamicObjectCollection priceCollection =QueryServiceHelper.query("ocdbd_pricepolicy", priceItemSelectField, filter.toArray());
        // Matched keys are removed from item_cu_skuMap here. The later passes build their 'in'
        // filters from the remaining values, so they query only items that still have no price.
        priceCollectionSet(priceCollection,item_cu_skuMap,priceResult);

        // Pass two runs only if some keys are still without a price. It reads the enabled channel
        // authorization between the two customers and uses its customer group, if there is one, to
        // find group-level policies of the sale customer.
        if(item_cu_skuMap.size() > 0) {
            filter = new QFilter("authowner","=",saleCustomerId);
            filter.and(new QFilter("customer", "=", orderCustomerId));
            filter.and(new QFilter("enable","=","1"));
            DynamicObject customerAuthorize =QueryServiceHelper.queryOne("ocdbd_channel_authorize","authowner,authowner.name,authowner.bizgroup,customer,customer.name,customergroup,marketability",filter.toArray());
            if(customerAuthorize != null ) {
                long customergroup = customerAuthorize.getLong("customergroup");
                // A customergroup of 0 skips the group lookup, so this pass adds nothing.
                if (customergroup != 0) {
                    filter = new QFilter("owner", "=", saleCustomerId);
                    filter.and(new QFilter("customergroup", "=", customergroup));
                    filter.and(new QFilter("item", "in", item_cu_skuMap.values()));
                    DynamicObjectCollection priceCollection2 = QueryServiceHelper.query("ocdbd_pricepolicy", priceItemSelectField, filter.toArray());
                    priceCollectionSet(priceCollection2, item_cu_skuMap, priceResult);
                }
            }
        }

        // Pass three falls back to master prices of the sale customer with status 1 in
        // mdr_item_price. Its fields are aliased to price and item, so priceCollectionSet reads
        // these rows the same way as policy rows.
        if(item_cu_skuMap.size() > 0) {
            filter = new QFilter("customer","=",saleCustomerId );
            filter.and(new QFilter("itemid", "in", item_cu_skuMap.values()));
            filter.and(new QFilter("status","=","1"));
            DynamicObjectCollection priceCollection3 =QueryServiceHelper.query("mdr_item_price","saleprice price,itemid item,assistattr,unit,unit.name",filter.toArray());
            priceCollectionSet(priceCollection3,item_cu_skuMap,priceResult);
        }

        // Items that got no price in any pass have no row in the result. Rows are added in pass
        // order, not in input order.
        return priceResult;
    }


    /**
     * 获取商品销售价格组成的动态实体集合
     *
     * @param priceCollection 查询出来的价格策略
     * @param item_cu_skuMap item id + assistattr id 对相集合
     * @param priceResult 最后返回的价格的集合
     */
    private void priceCollectionSet(DynamicObjectCollection priceCollection, Map<String,Object> item_cu_skuMap, DynamicObjectCollection priceResult){
        // A null or empty query result leaves both item_cu_skuMap and priceResult unchanged.
        if(priceCollection != null && !priceCollection.isEmpty()) {
                // Indexes the price rows by their numeric item and assistattr ids joined by an
                // underscore. When two rows share a key, the first one wins.
                Map<String,DynamicObject> priceMap = priceCollection.stream().collect(Collectors.toMap(k -> k.getLong("item")+"_"+k.getLong("assistattr"),Function.identity(), (m1,m2) -> m1));
            List<String> needRemoveKey = new ArrayList<>();
            for (String key : item_cu_skuMap.keySet()) {
                // keyArray[0] is the item id and keyArray[1] is the assistattr text exactly as it
                // came from the input map.
                String[] keyArray = key.split("_");
                DynamicObject price = priceMap.get(key);
                // For a key with an attribute, the exact item-plus-attribute price comes first and
                // the item's attribute-free price (attribute 0) is the fallback. Example: key 5_7
                // with rows for 5_7 and 5_0 takes 5_7; with only 5_0 it takes 5_0; with neither,
                // the key stays for the next pass.
                if(!"0".equals(keyArray[1])){
                    DynamicObject priceNoAttr = priceMap.get(keyArray[0]+"_0");
                    if(price != null ){
                        priceResult.add(price);
                        needRemoveKey.add(key);
                    }else if(priceNoAttr != null) {
                        priceResult.add(priceNoAttr);
                        needRemoveKey.add(key);
                    }
                }else {
                    if (price != null) {
                        priceResult.add(price);
                        needRemoveKey.add(key);
                    }
                }
            }
            // Keys are removed after the loop because removing from item_cu_skuMap while iterating
            // its key set would break the iteration with ConcurrentModificationException.
            if(needRemoveKey.size() >0){
                needRemoveKey.stream().forEach(r -> item_cu_skuMap.remove(r));
            }
        }

    }


    /**
     * 根据购物车doc.id 和 商品ID 删除购物车
     *
     * @param deleteIds
     * @param itemIds
     */
    public void deleteCartByIds(List<String> deleteIds,List<String> itemIds){

        // Nothing is deleted when deleteIds is null or empty. When itemIds is not null, it adds an
        // item condition, so a cart row is deleted only if both its id and its item are listed.
        if((deleteIds!= null && deleteIds.size()>0)){
            QFilter filter = new QFilter("id","in",CollectionUtil.convertToLong(deleteIds));

            if(itemIds!=null){
                filter.and("item", "in", CollectionUtil.convertToLong(itemIds));
            }
           DeleteServiceHelper.delete("ocepfp_cart", filter.toArray());
        }
    }

    /**
     * Like deleteCartByIds, but the rows must also belong to userId, so ids of another user's cart
     * rows delete nothing.
     */
    public void deleteCart(Long userId,List<String> deleteIds) {
        if (deleteIds != null && !deleteIds.isEmpty()) {
            QFilter filter = new QFilter("id", "in", CollectionUtil.convertToLong(deleteIds));
            filter.and(new QFilter("user", "=", userId));
            DeleteServiceHelper.delete("ocepfp_cart", filter.toArray());
        }
    }

    /**
     * 删除下单渠道、销售组织、销售渠道和供货关系对应的购物车数据
     *
     * @param orderChannelId
     * @param saleOrgId
     * @param saleChannelId
     * @param supplyRelation
     */
    public void deleteCartBySupplyRelation(long orderChannelId,long saleOrgId,long saleChannelId,String supplyRelation) {

        // Deletes every cart row that matches all four conditions, across all users and items,
        // since the filter has no user or item condition.
        DeleteServiceHelper.delete("ocepfp_cart",new QFilter[]{
                new QFilter("orderchannel","=",orderChannelId),new QFilter("saleorg","=",saleOrgId)
                ,new QFilter("salechannel","=",saleChannelId)
                ,new QFilter("supplyrelation","=",supplyRelation)});
    }

    /**
     * 通过购物车获取购物车数据
     *
     * @param itemId
     * @param auxptyId
     * @param orderChannelId
     * @param saleOrgId 销售组织
     * @param supplyRelation 供货关系
     * @return
     */
    public DynamicObject getCartData(long itemId,long auxptyId,long orderChannelId,long saleOrgId,long saleChannelId,String supplyRelation){
        // Limited to the current user's cart. The lookup matches org, order channel, sale channel,
        // supply relation, item and auxpty, and queryOne returns a single matching row or null.
        QFilter filter = new QFilter("user", "=", UserUtil.getUserID());
        filter.and(new QFilter("saleorg", "=", saleOrgId));
        filter.and(new QFilter("orderchannel", "=", orderChannelId));
        filter.and(new QFilter("salechannel", "=", saleChannelId));
        filter.and(new QFilter("supplyrelation", "=", supplyRelation));
        filter.and(new QFilter("item", "=", itemId));
        filter.and(new QFilter("auxpty", "=", auxptyId));
        return  QueryServiceHelper.queryOne("ocepfp_cart", String.join(",", "id", "item", "auxpty", "qty", "auxqty"),filter.toArray());
    }


    /**
     * 通过购物车获取购物车数据
     *
     * @param items
     * @param orderChannelId
     * @param saleOrgId 销售组织
     * @param supplyRelation 供货关系
     * @return
     */
    public DynamicObjectCollection getCartData(List<String> items,long orderChannelId,long saleOrgId,long saleChannelId,String supplyRelation){

        // Same limits as the single-row lookup, but any of the given item ids matches and auxpty
        // is not filtered, so one item can yield several rows. The item id strings are converted
        // to long first.
        QFilter filter = new QFilter("user", "=", UserUtil.getUserID());

        filter.and(new QFilter("saleorg", "=", saleOrgId));
        filter.and(new QFilter("orderchannel", "=", orderChannelId));
        filter.and(new QFilter("salechannel", "=", saleChannelId));
        filter.and(new QFilter("supplyrelation", "=", supplyRelation));

        filter.and(new QFilter("item", "in", CollectionUtil.convertToLong(items)));
        return QueryServiceHelper.query("ocepfp_cart", String.join(",","id","item","auxpty","qty","auxqty"), filter.toArray());
    }

    /**
     * 通过filter获取购物车数据
     *
     * @param filter
     * @return
     */
    public DynamicObjectCollection getCartData(QFilter filter){


        // The caller supplies the whole filter, including any user condition. Item number and name
        // are read through the item reference as item.number and item.name.
        DynamicObjectCollection cartList = QueryServiceHelper.query("ocepfp_cart",
                String.join(",","id","item", String.join(".","item","number"), String.join(".","item","name"),"auxpty","qty")
                , filter.toArray());

        return cartList;
    }


    /**
     * 通过购物车获取购物车数据，返回数组
     *
     * @param items
     * @param orderChannelId
     * @param saleOrgId 销售组织
     * @param supplyRelation 供货关系
     * @return
     */
    public DynamicObject[] getCartArray(List<String> items,long saleOrgId,long saleChannelId,String supplyRelation,long orderChannelId){

        // Loads full entity objects instead of query rows, so the result can be changed and saved
        // back, which updateCartByQuickOrder does. The parameter order differs from getCartData:
        // the order channel comes last here.
        QFilter filter = new QFilter("user", "=", UserUtil.getUserID());

        filter.and(new QFilter("saleorg", "=", saleOrgId));
        filter.and(new QFilter("orderchannel", "=", orderChannelId));
        filter.and(new QFilter("salechannel", "=", saleChannelId));
        filter.and(new QFilter("supplyrelation", "=", supplyRelation));

        filter.and(new QFilter("item", "in", CollectionUtil.convertToLong(items)));


        DynamicObject[] cardArray = BusinessDataServiceHelper.load("ocepfp_cart", String.join(",","id","createtime","item","auxpty","qty","auxqty"),filter.toArray());
        return cardArray;
    }

    /**
     * 处理快速下单保存购物车数据
     *  @param orderChannelId
     * @param saleOrgId
     * @param supplyRelation
     * @param datas
     */
    public void saveCartByQuickOrder(long orderChannelId,long saleOrgId,long saleChannelId,String supplyRelation,List<DynamicObject> datas){
        // Runs the merge in mode update: for lines already in the cart, the given quantities are
        // added to the existing ones.
        updateCartByQuickOrder(orderChannelId, saleOrgId, saleChannelId, supplyRelation, datas, "update");
    }

    /**
     * Runs the merge in mode replace: for lines already in the cart, the given quantities
     * overwrite the existing ones.
     */
    public void replaceCartQtyByQuickOrder(long orderChannelId,long saleOrgId,long saleChannelId,String supplyRelation,List<DynamicObject> datas){
        updateCartByQuickOrder(orderChannelId, saleOrgId, saleChannelId,  supplyRelation, datas, "replace");
    }

    /**
     * Merges quick-order lines into the current user's cart. A line whose item and auxpty already
     * have a cart row changes that row according to key; every other line becomes a new row. Each
     * data object must supply item, auxpty, qty and auxqty, and new rows also take unit and
     * auxunit from it.
     */
    private void updateCartByQuickOrder(long orderChannelId,long saleOrgId,long saleChannelId,String supplyRelation,List<DynamicObject> datas, String key){
        if(datas == null || datas.size() ==0){
            return;
        }

        // Cart rows for all the lines' items are fetched in one load, across all auxpty values.
        List<String> itemIds = datas.stream().map(r -> r.getString("item")).collect(Collectors.toList());

        DynamicObject[] cardArray = this.getCartArray(itemIds, saleOrgId, saleChannelId, supplyRelation, orderChannelId);

        // Keys come from the item_id and auxpty_id values of the loaded rows, in the same
        // item_auxpty form that the loop builds from each input line. Two cart rows with the same
        // key keep the first one.
        Map<String,DynamicObject> cardMap = Arrays.stream(cardArray).collect(Collectors.toMap(k -> k.getLong(String.join("_","item","id"))+"_"+k.getLong(String.join("_","auxpty","id")),Function.identity(),(m1,m2) -> m1));

        List<DynamicObject> saveData = new ArrayList<>();
        List<DynamicObject> updateDate = new ArrayList<>();
        for (DynamicObject data : datas) {
            // Example with an existing qty of 3 and a line qty of 2: mode update saves 5 and mode
            // replace saves 2. Any other key changes no quantity but still resets createtime and
            // saves the row.
            if(cardMap.containsKey(data.getLong("item")+"_"+data.getLong("auxpty") )){
                DynamicObject cart = cardMap.get(data.getLong("item")+"_"+data.getLong("auxpty"));
                switch (key) {
                    case "update":
                        cart.set("qty",data.getBigDecimal("qty").add(cart.getBigDecimal("qty")));
                        cart.set("auxqty",data.getBigDecimal("auxqty").add(cart.getBigDecimal("auxqty")));
                        break;
                    case "replace":
                        cart.set("qty", data.getBigDecimal("qty"));
                        cart.set("auxqty", data.getBigDecimal("auxqty"));
                        break;
                }
                // createtime is reset on every merge, so it holds the time of the row's latest
                // change.
                cart.set("createtime",new Date());
                updateDate.add(cart);
            }else{
                // New rows take org, channels and supply relation from the method arguments, and
                // their owner from the current user.
                DynamicObject cart = BusinessDataServiceHelper.newDynamicObject("ocepfp_cart");
                cart.set("orderchannel",orderChannelId);
                cart.set("saleorg",saleOrgId);
                cart.set("salechannel",saleChannelId);
                cart.set("supplyrelation",supplyRelation);
                cart.set("item",data.getLong("item"));
                cart.set("auxpty",data.getLong("auxpty"));
                cart.set("qty",data.getBigDecimal("qty"));
                cart.set("auxqty",data.getBigDecimal("auxqty"));
                cart.set("unit",data.getLong("unit"));
                cart.set("auxunit",data.getLong("auxunit"));
                cart.set("createtime",new Date());
                cart.set("user",UserUtil.getCurrUserId());
                saveData.add(cart);
            }
        }

        // New rows and updated rows are saved in two separate calls, each with the entity type of
        // its first element. An empty list is skipped because get(0) would fail on it.
        if(saveData.size() >0){
            SaveServiceHelper.save(saveData.get(0).getDataEntityType(),saveData.toArray());
        }
        if(updateDate.size() >0){
            SaveServiceHelper.save(updateDate.get(0).getDataEntityType(),updateDate.toArray());
        }
    }

    /**
     * 通过购物车id更新购物车属性
     *
     * @param cartId
     * @param auxptyId
     */
    public void updateCartAuxptyById(long cartId,long auxptyId){
        // Loads only id and auxpty, sets the new auxpty and saves. An id that matches no cart row
        // does nothing.
        QFilter filter = new QFilter("id", "=", cartId);
        DynamicObject cartInfo = BusinessDataServiceHelper.loadSingle("ocepfp_cart",String.join(",", "id","auxpty"), filter.toArray());
        if(cartInfo != null){
            cartInfo.set("auxpty",auxptyId);
            SaveServiceHelper.save(new DynamicObject[]{cartInfo});
        }
    }

    /**
     * 通过购物车id更新购物车属性
     *
     * @param cartId
     * @param saleQty
     */

    public void updateCartQtyById(long cartId, BigDecimal saleQty){
        // Only qty is loaded and changed, so auxqty keeps its old value, unlike the three-argument
        // overload.
        QFilter filter = new QFilter("id", "=", cartId);
        DynamicObject cartInfo = BusinessDataServiceHelper.loadSingle("ocepfp_cart",String.join(",", "id","qty"), filter.toArray());
        if(cartInfo != null){
            cartInfo.set("qty",saleQty);
            SaveServiceHelper.save(new DynamicObject[]{cartInfo});
        }
    }
    /**
     * 通过购物车id更新购物车属性
     *
     * @param cartId
     * @param saleQty
     * @param auxQty
     */

    public void updateCartQtyById(long cartId, BigDecimal saleQty,BigDecimal auxQty){
        // Sets qty and auxqty together. An id that matches no cart row is ignored.
        QFilter filter = new QFilter("id", "=", cartId);
        DynamicObject cartInfo = BusinessDataServiceHelper.loadSingle("ocepfp_cart",String.join(",", "id","qty","auxqty"), filter.toArray());
        if(cartInfo != null){
            cartInfo.set("qty",saleQty);
            cartInfo.set("auxqty",auxQty);
            SaveServiceHelper.save(new DynamicObject[]{cartInfo});
        }
    }

    /**
     * Writes saleQty into qty, saleBaseQty into baseqty and saleAuxQty into saleqty, not into
     * auxqty. An id that matches no cart row is ignored.
     */
    public void updateCartQtysById(long cartId, BigDecimal saleQty,BigDecimal saleAuxQty,BigDecimal saleBaseQty){
        QFilter filter = new QFilter("id", "=", cartId);
        DynamicObject cartInfo = BusinessDataServiceHelper.loadSingle("ocepfp_cart",String.join(",", "id","qty","baseqty","saleqty"), filter.toArray());
        if(cartInfo != null){
            cartInfo.set("qty",saleQty);
            cartInfo.set("baseqty",saleBaseQty);
            cartInfo.set("saleqty",saleAuxQty);
            SaveServiceHelper.save(new DynamicObject[]{cartInfo});
        }
    }

    /**
     * 提交订单
     *
     * @param selectIds 选择id List
     * @return
     */
    public String submitDemandOrder(List<String> selectIds) {

        // The ids arrive as strings and are parsed to long, so a non-numeric id throws
        // NumberFormatException before anything is loaded.
        QFilter filter = new QFilter("id", "in", selectIds.stream().map(r->Long.parseLong(r)).collect(Collectors.toList()));
        DynamicObject[] orderArray = BusinessDataServiceHelper.load("ocbsoc_saleorder", "id,billno,orderstatus", filter.toArray());

        // Submission is all-or-nothing: if any selected order is not in status A, the collected
        // messages are returned and no order is changed.
        String msg = checkSubmitDemandOrder(orderArray);
        if(StringUtil.isNotNull(msg)){
            return msg;
        }

        // Orders that passed the check are all in status A, so each moves to B; the condition
        // repeats the check for each order.
        for (DynamicObject order : orderArray) {
            if ("A".equals(order.getString("orderstatus"))) {
                order.set("orderstatus", "B");
            }
        }
        // Writes the loaded orders back; orderstatus is the only field changed.
        SaveServiceHelper.update(orderArray);
        // The success text is a localized resource found by key OrderProcessor_0.
        return ResManager.loadKDString("提交成功。", "OrderProcessor_0", "occ-ocbmall-business", new Object[0]);
    }

    /**
     * 提交订单检查订单状态
     *
     * @param orderArray 选择的订单
     * @return
     */
    private String checkSubmitDemandOrder(DynamicObject[] orderArray){
        // Adds one localized message, formatted with the billno, for each order not in status A.
        // The messages are joined with no separator. A null or empty array returns null.
        StringBuilder resultMsg = new StringBuilder();
        if(orderArray == null || orderArray.length ==0){
            return null;
        }
        for (DynamicObject order : orderArray) {
            if (!"A".equals(order.getString("orderstatus"))) {
                resultMsg.append(String.format(ResManager.loadKDString("订单编号：%s,不是暂存状态提交失败。", "OrderProcessor_1", "occ-ocbmall-business", new Object[0])
                        , order.getString("billno")));
            }
        }
        return resultMsg.toString();
    }

    /**
     * 撤销提交订单
     *
     * @param selectIds 选择id List
     * @return
     */
    public String unSubmitDemandOrder(List<String> selectIds) {

        // Mirror of submitDemandOrder: all selected orders must be in status B, and then each one
        // goes back to A. The ids are put into the filter as given, without parsing.
        QFilter filter = new QFilter("id", "in", selectIds);
        DynamicObject[] orderArray = BusinessDataServiceHelper.load("ocbsoc_saleorder", "id,billno,orderstatus", filter.toArray());

        // Any order not in status B blocks the whole batch, and its message is returned instead.
        String msg = checkUnSubmitDemandOrder(orderArray);
        if(StringUtil.isNotNull(msg)){
            return msg;
        }

        for (DynamicObject order : orderArray) {
            if ("B".equals(order.getString("orderstatus"))) {
                order.set("orderstatus", "A");
            }
        }
        SaveServiceHelper.update(orderArray);
        return ResManager.loadKDString("撤销成功。", "OrderProcessor_2", "occ-ocbmall-business", new Object[0]);
    }

    /**
     * 撤销提交订单检查订单状态
     *
     * @param orderArray 选择的订单
     * @return
     */
    private String checkUnSubmitDemandOrder(DynamicObject[] orderArray){
        // Adds one message, formatted with the billno, for each order not in status B. A null or
        // empty array returns null.
        StringBuilder resultMsg = new StringBuilder();
        if(orderArray == null || orderArray.length ==0){
            return null;
        }
        for (DynamicObject order : orderArray) {
            if (!"B".equals(order.getString("orderstatus"))) {
                resultMsg.append(String.format(ResManager.loadKDString("订单编号：%s,不是提交状态撤销失败。", "OrderProcessor_3", "occ-ocbmall-business", new Object[0])
                        , order.getString("billno")));
            }
        }
        return resultMsg.toString();
    }

    /**
     * 获取单据类型
     *
     * @param billformOcocB2bOrder
     * @return
     */
    public DynamicObject getDefaultBillType(String billformOcocB2bOrder){

        // Sorting by isdefault descending puts a bill type flagged as default first. The first row
        // is then the default when one exists, otherwise whichever type comes first. The method
        // returns null when the form has no bill types.
        QFilter filter = new QFilter("billformid", "=", billformOcocB2bOrder);

        DynamicObjectCollection billTypeList = QueryServiceHelper.query("bos_billtype", "id,name", filter.toArray(),"isdefault desc");

        if(billTypeList != null && billTypeList.size() > 0){
            return billTypeList.get(0);
        }

        return null;
    }

    /**
     * 删除之前校验状态
     *
     * @param ids 需删除订单的id
     * @return
     */
    public String checkDelete(List<Object> ids){
        // Queries only the listed orders whose status is not A, so the result is exactly the set
        // of orders that block deletion. Null means none of the ids is blocked.
        QFilter filter = new QFilter("id", "in", ids);
        filter.and("orderstatus","!=","A");
        DynamicObjectCollection cannotDeletes = QueryServiceHelper.query("ocbsoc_saleorder", "id,billno,orderstatus", filter.toArray());

        if(cannotDeletes == null || cannotDeletes.size() ==0){
            return null;
        }
            StringBuilder resultMsg = new StringBuilder();
        for (DynamicObject data : cannotDeletes) {
            // Adds one localized message per blocking order, formatted with its billno and joined
            // with no separator.
            resultMsg.append(String.format(ResManager.loadKDString("订单编号：%s,不是暂存状态删除失败。", "OrderProcessor_4", "occ-ocbmall-business", new Object[0])
                    , data.getString("billno")));
        }

        return  resultMsg.toString();
    }

    /**
     * 获取返利账户可用金额
     *
     * @param saleCustomerId
     * @param orderCustomerId
     * @return
     */
    public BigDecimal getRebateAcount(long saleCustomerId, long orderCustomerId) {
        // Asks the occba rebate service for the collected amount of account type A for the
        // ordering customer; saleCustomerId is not part of the request. Any exception, including a
        // response without a data object, is logged at info level and the method returns zero.
        String accountType ="A";

        BigDecimal rebateAcount = BigDecimal.ZERO;
        try {

            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ","occba", "Occba_rebateService", "getCollectAccountAmount",
                    new Object[]{orderCustomerId + "",accountType});
            // The response is cast to a JSONObject and the amount is read from data.totalAmount. A
            // failed cast or a missing data object throws inside the try and so ends in the zero
            // fallback.
            return result.getJSONObject("data").getBigDecimal("totalAmount");

        } catch (Exception e) {
            LogUtil.info(this.getClass(),e);
        }
        return rebateAcount;

    }

    /**
     * 获取预收款账户可用金额
     *
     * @param saleCustomerId
     * @param orderCustomerId
     * @return
     */
    public BigDecimal getPrepaymentAcount(long saleCustomerId, long orderCustomerId) {
        // Same service call as getRebateAcount, with account type C. Failures are logged and the
        // method returns zero.
        String accountType ="C";
        BigDecimal prepaymentAcount = BigDecimal.ZERO;
        try {

            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_rebateService", "getCollectAccountAmount",
                new Object[]{orderCustomerId + "",accountType});
            return result.getJSONObject("data").getBigDecimal("totalAmount");

        } catch (Exception e) {
            LogUtil.info(this.getClass(),e);
        }
        return prepaymentAcount;
    }

    /**
     * 获取最近一个月下单次数最多的商品信息
     *
     * @return
     */
    public List<JSONObject> getMostAmountOrderGoods(long orderChannelId) {
        // Ranks the item/org/channel combinations found in last month's order lines by how many
        // lines each appears in. It keeps only the combinations still marketable for this order
        // channel and returns display JSON in rank order. Ranking counts entry lines, not
        // quantities; approveqty is read but never summed.
        DynamicObjectCollection lastMonthItemList = this.getLastMonthOrderItemList(orderChannelId);

        // The group key is item_saleorg_salechannel. Example: item 5 ordered on two lines from org
        // 10 through channel 20 gives key 5_10_20 with a list of two rows.
        Map<String, List<DynamicObject>> dataMap = lastMonthItemList.stream().collect(Collectors.groupingBy(r-> r.getLong("goodslist.itemid.id") + "_" + r.getLong("saleorgid.id")+"_"+r.getLong("salechannelid.id"),Collectors.toList()));

        List<Map.Entry<String, List<DynamicObject>>> sumList = new ArrayList<>(dataMap.entrySet());
        // Larger groups come first. The sort is stable, so ties keep the hash map's iteration
        // order.
        Collections.sort(sumList, (o1,o2) -> {
            return o2.getValue().size() - o1.getValue().size();
        });
        // The capacity of 10 is only an initial size; every ranked item is collected.
        List<Object> itemIds = new ArrayList<>(10);
        Map<String, List<Long>> saleOrgItemMap = new HashMap<String, List<Long>>(sumList.size());

        List<Long> saleOrgItemIds = new ArrayList<>();

        for (Map.Entry<String, List<DynamicObject>> entry : sumList) {
            String[] key = entry.getKey().split("_");

            // Keys that do not split into three parts are skipped.
            if(key == null || key.length<3){
                continue;
            }

            itemIds.add(key[0]);
            // saleOrgItemMap gathers the item ids ordered from each org_channel pair, so each pair
            // needs only one marketability query.
            saleOrgItemIds = saleOrgItemMap.get(key[1] + "_"+key[2]);
            if(CollectionUtil.isNull(saleOrgItemIds)){
                saleOrgItemIds =new ArrayList<>();
            }
            saleOrgItemIds.add(Long.valueOf(key[0]));
            saleOrgItemMap.put(key[1] + "_" + key[2], saleOrgItemIds);
        }
        // Details for all ranked items are loaded in one query, keyed by the item id as a string
        // so that the split key parts can look them up.
        Map<String, DynamicObject> itemMap = this.getItemInfoMap(itemIds);

        //saleOrgItemMap  key 销售组织_销售渠道

        for (Map.Entry<String, List<Long>> sItemIds : saleOrgItemMap.entrySet()) {
            // Replaces each pair's candidate list with the subset that is still marketable. Page 1
            // with a page size equal to the candidate count fetches all candidates at once. Only
            // values are replaced while the entry set is iterated; no keys change.
            QFilter itemFilters = new QFilter("id","in",sItemIds.getValue());
            String[] key = sItemIds.getKey().split("_");
            long saleOrgId = Long.parseLong(key[0]);
            long saleChannelId = Long.parseLong(key[1]);
            List<Long> marketItemIdList = this.getMarketableGoodsId( saleOrgId,  saleChannelId, orderChannelId, itemFilters, 1, sItemIds.getValue().size());
            saleOrgItemMap.put(sItemIds.getKey(),marketItemIdList);
        }

        List<JSONObject> showItemList = new ArrayList<>(10);
        // This second pass walks the ranked list again, so the output keeps the ranking order.
        for (Map.Entry<String, List<DynamicObject>> entry : sumList) {
            String itemCustomerSplit = entry.getKey();
            if(itemCustomerSplit == null || !itemCustomerSplit.contains("_")){
                continue;
            }
            String[] key = itemCustomerSplit.split("_");


            // An item is shown only if it is marketable from the same org/channel pair it was
            // ordered from. The same item appears more than once when it was ordered from several
            // pairs.
            if(saleOrgItemMap.containsKey(key[1] + "_"+key[2]) && saleOrgItemMap.get(key[1] + "_"+key[2]).contains(Long.parseLong(key[0]))){
                JSONObject showItem = new JSONObject();
                DynamicObject itemInfo =itemMap.get(key[0]);
                showItem.put("thumbnail", PictureUtil.getServerPictureUrl(itemInfo.getString("thumbnail")));
                showItem.put("number", itemInfo.getString("number"));
                showItem.put("name", itemInfo.getString("name"));
                showItem.put("id", itemInfo.get("id"));
                // The seller ids, supply relation and seller names come from the first order line
                // of the group.
                showItem.put("saleCustomerId",entry.getValue().get(0).get("salechannelid.id"));
                showItem.put("saleorgid",entry.getValue().get(0).get("saleorgid.id"));
                String supplyRelation = entry.getValue().get(0).getString("supplyrelation");
                showItem.put("supplyRelation",supplyRelation);
                // For channel supply the seller name is the sale channel's name; for any other
                // supply relation it is the sale org's name.
                if(ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals( supplyRelation)){
                    showItem.put("saleCustomerName", entry.getValue().get(0).getString("salechannelid.name"));
                }else{
                    showItem.put("saleCustomerName", entry.getValue().get(0).getString("saleorgid.name"));
                }
                showItemList.add(showItem);
            }
        }
        return showItemList;
    }

    /**
     * 获得最近一个月采购订单
     *
     * @return
     */
    public DynamicObjectCollection getLastMonthOrderItemList(long orderChannelId) {
        // Covers orders of this ordering channel dated from DateUtil's one-month-back date up to
        // the current server time.
        QFilter filters = new QFilter("orderchannelid.id", "=", orderChannelId);

        filters.and(new QFilter("orderdate", ">=", DateUtil.getPastMonthOfDate()));
        filters.and(new QFilter("orderdate", "<=", TimeServiceHelper.now()));


        // Reading goodslist fields gives one row per order entry line, not one per order.
        DynamicObjectCollection lastMonthItemList =QueryServiceHelper.query("ocbsoc_saleorder",
                "salechannelid.id,salechannelid.name,goodslist.itemid.id,goodslist.approveqty,saleorgid.id,saleorgid.name,supplyrelation", filters.toArray());
        return lastMonthItemList;
    }

    /**
     * Null or empty ids give an empty map and run no query. Ids are converted to long for the
     * filter, and the result is keyed by the id as a string.
     */
    private Map<String, DynamicObject> getItemInfoMap(List<Object> itemIds){
        if(CollectionUtil.isNull(itemIds)){
            return new HashMap<>(0);
        }
        Map<String, DynamicObject> itemMap = new HashMap<String, DynamicObject>(itemIds.size());
        QFilter gfilters = new QFilter("id", "in" , CollectionUtil.convertToLong(itemIds));
        DynamicObjectCollection itemList = QueryServiceHelper.query("ocdbd_iteminfo", "id,number,modelnum,name,thumbnail",gfilters.toArray());
        for (DynamicObject itemInfo : itemList) {
            itemMap.put(itemInfo.getString("id"),itemInfo);
        }
        return itemMap;
    }

    /**
     * Always returns a new empty list; materialId is not read.
     */
    public List<DynamicObject> getIsAsstAttrByMaterialId(long materialId) {
        return new ArrayList<DynamicObject>();

    }

    /**
     * Reads the material's auxiliary-property entries, one row per entry, and turns their property
     * ids into FlexProperty definitions. A material id with no matching row gives an empty list.
     */
    public List<FlexProperty> getFlexPropertyByMaterialId(long materialId) {
        List<FlexProperty> data = new ArrayList<>();

        // 根据物料ID获取 物料属性
        QFilter filter = new QFilter("id", "=", materialId);

        DynamicObjectCollection materialArray = QueryServiceHelper.query("bd_material",
                "id,isuseauxpty,auxptyentry,auxptyentry.auxpty.id", filter.toArray());
        if(materialArray != null && materialArray.size() !=0){

            List<Long> flexList = materialArray.stream().map(r->r.getLong("auxptyentry.auxpty.id")).collect(Collectors.toList());

            List<FlexProperty> propertyList =FlexEntityMetaUtils.getFlexProperty(flexList);

            return propertyList;
        }
        return data;
    }

    /**
     * Adds two fixed property values to the caller's auxptys list in place, saves the whole list
     * as flex data of bd_flexauxprop, and returns the new flex id. materialId is not read.
     */
    public long getAuxptyId(long materialId, List<FlexEntireData.FlexData> auxptys){

        FlexEntireData  flexEntireData = new FlexEntireData();

        FlexProperty property = FlexEntityMetaUtils.getFlexProperty("f000018");
        FlexEntireData.FlexData flexdata = flexEntireData.new FlexData(property,889916683756616704L);
        flexdata.setDbType(FlexEntireData.FlexFieldDataType.LONG);
        auxptys.add(flexdata);

        FlexProperty property1 = FlexEntityMetaUtils.getFlexProperty("f000021");
        FlexEntireData.FlexData flexdata1 = flexEntireData.new FlexData(property1,870798476714202111L);
        flexdata1.setDbType(FlexEntireData.FlexFieldDataType.LONG);
        auxptys.add(flexdata1);

        // Stays 0 when building or saving the flex data throws.
        long flexId = 0L;
        try {
            flexEntireData.setFlexDatas(auxptys);

            MainEntityType entityType = EntityMetadataCache.getDataEntityType("bd_flexauxprop");

            flexId = FlexHelper.saveFlexData(entityType, flexEntireData);

        } catch (Exception e) {
            // Returns 0 when saving the flex data fails; the cause is logged.
            logger.error("获取弹性域id失败！", e);
        }

        return flexId;


    }

    /**
     * 获取分组、分类可见商品
     *
     *
     * @param orderChannelId
     * @param itemTypeList
     * @return
     */
    public Map<Long, List<JSONObject>> getShowItemListGroupByType(long orderChannelId, DynamicObjectCollection itemTypeList){

        // For each item type, lists its enabled items in itemlevel order. Each item gets one
        // display entry for every seller (org/channel pair) that can sell it to this order
        // channel. The result maps item type id to that list, and a type with no items shown maps
        // to an empty list.
        Map<Long, List<DynamicObject>> marketableGoodsMap = getMarketableGoodsMap(orderChannelId, itemTypeList);

        Map<Long, List<JSONObject>> showMap = new HashMap<>();

        for (DynamicObject itemType : itemTypeList) {
            DynamicObjectCollection itemDetailList = itemType.getDynamicObjectCollection("itementity");
            // Sorts the caller's itementity collection in place by ascending itemlevel.
            itemDetailList.sort((r1,r2) -> (r1.getInt("itemlevel") - r2.getInt("itemlevel")));
            List<JSONObject> showItemList = new ArrayList<>(10);
            for (DynamicObject detailInfo : itemDetailList) {

                 // Rows whose itemusestatus is false are skipped.
                 if(!detailInfo.getBoolean("itemusestatus")){
                      continue;
                  }

                DynamicObject item = detailInfo.getDynamicObject("item");

                // marketableGoodsMap holds, for each item id, the channel authorization rows of
                // every seller that can sell it; an item missing from it gets no entries.
                List<DynamicObject> channelAuthrizeList =  marketableGoodsMap.get(item.getLong("id"));

                if (CollectionUtil.isNotNull(channelAuthrizeList)) {
                    for (DynamicObject channelAuthrize : channelAuthrizeList) {
                        JSONObject showItem = new JSONObject();
                        showItem.put("thumbnail", PictureUtil.getServerPictureUrl(item.getString("thumbnail")));
                        showItem.put("number", item.getString("number"));
                        showItem.put("name", item.getString("name"));
                        showItem.put("id", item.getPkValue());
                        showItem.put("saleCustomerId", channelAuthrize.get("salechannel"));
                        showItem.put("saleorgid", channelAuthrize.get("saleorg"));
                        String supplyRelation = channelAuthrize.getString("supplyrelation");
                        showItem.put("supplyRelation", supplyRelation);
                        // For channel supply the seller name comes from the sale channel,
                        // otherwise from the sale org.
                        if (ChannelSupplyRelation.SUPPLY_CHANNEL.getValue().equals(supplyRelation)) {
                            showItem.put("saleCustomerName", channelAuthrize.getString("salechannel.name"));
                        } else {
                            showItem.put("saleCustomerName", channelAuthrize.getString("saleorg.name"));
                        }
                        showItemList.add(showItem);
                    }
                }
            }

            showMap.put(itemType.getLong("id"), showItemList);
        }

        return  showMap;
    }

    /**
     * Runs one marketability query per seller (sale org and sale channel pair) over the item ids
     * of all types. It then turns the result around into a map from item id to authorization rows.
     * Example: item 7 marketable from sellers 1_0 and 2_5 maps to both of their authorization
     * rows.
     */
    public Map<Long, List<DynamicObject>> getMarketableGoodsMap(long orderChannelId, DynamicObjectCollection itemTypeList) {
        List<Long> itemIdList = this.getItemTypeGoodsIdList(itemTypeList);

        Map<String, DynamicObject> channelAuthrizeMap = this.getSaleCustomersMap();

        Map<Long, List<DynamicObject>> showItemMap = new HashMap<>(10);

        for (Map.Entry<String, DynamicObject> entry : channelAuthrizeMap.entrySet()) {
            String channelAuthKey = entry.getKey();
            // The page size equals the length of the item id list, duplicates included, so one
            // page holds every candidate.
            QFilter itemFilters = new QFilter("id", "in", itemIdList);
            long saleOrgId = Long.parseLong(channelAuthKey.split("_")[0]);
            long saleChannelId = Long.parseLong(channelAuthKey.split("_")[1]);
            List<Long> itemIds = this.getMarketableGoodsId(saleOrgId, saleChannelId, orderChannelId, itemFilters, 1, itemIdList.size());
            for (Long item :itemIds) {
                List<DynamicObject> channelAuthrizeList = showItemMap.get(item);
                if (CollectionUtil.isNull(channelAuthrizeList)) {
                    channelAuthrizeList = new ArrayList<>(1);
                }
                channelAuthrizeList.add(channelAuthrizeMap.get(channelAuthKey));
                showItemMap.put(item, channelAuthrizeList);
            }
        }
        // Logs the number of distinct items that any seller can sell, at error level.
        logger.error("showItemMap:"+showItemMap.size());
        return showItemMap;
    }

    /**
     * 获取分类商品id集合
     *
     * @param itemTypeList 分类集合
     * @return
     */
    public List<Long> getItemTypeGoodsIdList(DynamicObjectCollection itemTypeList){
        // Collects item ids from every type's itementity rows and returns them in ascending order.
        // An item listed under several types appears several times.
        List<Long> itemIds = new ArrayList<>(10);
        for (int j = 0; j < itemTypeList.size(); j++) {
            DynamicObjectCollection itemList = itemTypeList.get(j).getDynamicObjectCollection("itementity");
            List<Long> ids = itemList.stream().map(r -> r.getLong("item.id")).collect(Collectors.toList());
            itemIds.addAll(ids);
        }
        return itemIds.stream().sorted().collect(Collectors.toList());
    }

    /**
     * 获取销售客户
     *
     * @return
     */
    public Map<String,DynamicObject> getSaleCustomersMap(){
        // Keys are saleorg_salechannel ids. When two authorization rows share a key, the later row
        // replaces the earlier one.
        Map<String,DynamicObject> channelAuthrizeMap = new HashMap<>();
        DynamicObjectCollection channelAuthorizes = CustomerHelper.getSaleCustomerById();
        for (DynamicObject channelAuthrize : channelAuthorizes) {
            channelAuthrizeMap.put(channelAuthrize.getLong("saleorg") + "_" + channelAuthrize.getLong("salechannel"), channelAuthrize);
        }
        return channelAuthrizeMap;
    }

    /**
     * 获取商品最佳价格
     *
     * @param saleOrgId
     * @param orderChannelId
     * @param itemId
     * @param auxptyId
     * @param unitId
     * @param currencyId
     * @return
     */
    public BigDecimal getPrice(long saleOrgId, long orderChannelId, long itemId,
                               long auxptyId, long unitId,long currencyId){

       // Delegates to the shared OrderHelper. This overload passes no sale channel.
       return kd.occ.ocbase.business.b2b.OrderHelper.getPrice(saleOrgId,orderChannelId,itemId,auxptyId,unitId,currencyId);
    }

    /**
     * 获取商品最佳价格
     *
     * @param saleOrgId
     * @param orderChannelId
     * @param saleChannelId
     * @param itemId
     * @param auxptyId
     * @param unitId
     * @param currencyId
     * @return
     */
    public BigDecimal getPrice(long saleOrgId, long orderChannelId,long saleChannelId, long itemId,
                               long auxptyId, long unitId,long currencyId){

       // Same delegation as the overload above, but the sale channel is also passed to the price
       // lookup.
       return kd.occ.ocbase.business.b2b.OrderHelper.getPrice(saleOrgId,orderChannelId,saleChannelId,itemId,auxptyId,unitId,currencyId);
    }

    public PriceFetchParam builderPriceFetchParam(long saleOrgId, long orderChannelId, long itemId,
                                                  long auxptyId, long unitId,long currencyId){
        // Builds the price lookup parameter object through OrderHelper, with no sale channel.
        return kd.occ.ocbase.business.b2b.OrderHelper.builderPriceFetchParam(saleOrgId,orderChannelId,itemId,auxptyId,unitId,currencyId);
    }


    /**
     * Converts qty between the two units for the material through InChannelProcessor, passing
     * materialId before the unit ids. On any exception the message is logged at info level and
     * zero is returned, so a zero result can also mean the conversion failed.
     */
    public BigDecimal unitConvert(BigDecimal qty,long baseUnitId,long unitId,long materialId) {
        BigDecimal convertQty = BigDecimal.ZERO;
        try {
            convertQty = InChannelProcessor.calculateDestQty(qty,materialId,baseUnitId,unitId);
        }catch (Exception e){
            logger.info(e.getMessage());
        }
        return convertQty;
    }

    public List<QFilter> getItemFilter(long saleOrgId, long saleChannelId, long orderChannelId){

        // Always applies the sale-channel rules, even when saleChannelId is 0, unlike
        // getMarketableItemFilter.
        List<QFilter> filters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, saleChannelId, orderChannelId);
        if(filters == null){
            // A null result becomes a one-element list holding an id = 0 condition, so callers
            // never get null. Arrays.asList gives a fixed-size list, so callers cannot add to it.
            filters = Arrays.asList(new QFilter("id", "=", 0L).toArray());
        }
        return filters;
    }

    public List<PromotionDetailParams> calculateBillPromotion(long orderId){

        // Calls the ocdpm promotion service for this sale order and turns its result into
        // PromotionDetailParams by writing it to JSON and parsing it back. On any exception the
        // message is logged and the list stays empty.
        List<PromotionDetailParams> resultList = new ArrayList<PromotionDetailParams>();
        try {
            Object result = DispatchServiceHelper.invokeBizService("occ", "ocdpm", "PromotionPolicyService",
                    "calculateBillPromotionPolicyResult",
                    new Object[]{"ocbsoc_saleorder", orderId});
            resultList = JSONArray.parseArray(JSONObject.toJSONString(result), PromotionDetailParams.class);

        }catch (Exception e) {
            LogUtil.info(this.getClass(),e.getMessage());
        }
        return resultList;
    }


    /**
     * @Description: 批量执行提交占用返利
     * @param orderDynObjs
     * @return void
     */
    public void batchUpdateOccupyAmountBySubmit(DynamicObject[] orderDynObjs, boolean isBillChange){
        // Delegates to the static overload with no record hook; isBillChange is not passed on.
        batchUpdateOccupyAmountBySubmit(orderDynObjs,null);
    }

    /**
     * @Description: 批量执行提交占用返利
     * @param orderDynObjs
     * @param iAccountRecord
     * @return void
     */
    public static void batchUpdateOccupyAmountBySubmit(DynamicObject[] orderDynObjs ,ISetAccountRecord iAccountRecord){
        // Builds account records for the orders' receipt entries with operator submit and sends
        // them in one call to the occba rebate account pool service. Nothing is sent for a null or
        // empty array, or when no entry qualifies.
        if(CommonUtils.isNull(orderDynObjs)){
            return ;
        }

        // isNevigate false keeps the amounts positive, and isSubmit true leaves out entries whose
        // usedamount is zero or negative.
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs,false,true,iAccountRecord,"submit");
        if(!CommonUtils.isNull(accountRecordList)) {
            DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_RebateAccountPoolService", "updateRebateAccountPool", new Object[]{accountRecordList});
        }
    }

    /**
     * @Description: 批量撤销提交占用返利
     * @param orderDynObjs ocbsoc_saleorder
     * @return void
     */
    public void batchUpdateOccupyAmountByCancel(DynamicObject[] orderDynObjs, boolean isBillChange){
        // Delegates to the static overload with no record hook; isBillChange is not passed on.
        batchUpdateOccupyAmountByCancel(orderDynObjs,null);
    }

    /**
     * Same as the submit path but with operator unsubmit, so regular records become releases.
     * isSubmit stays true here as well, so the same entries qualify as on submit.
     */
    public static void batchUpdateOccupyAmountByCancel(DynamicObject[] orderDynObjs,ISetAccountRecord iAccountRecord){
        if(CommonUtils.isNull(orderDynObjs)){
            return ;
        }

        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs,false,true,iAccountRecord,"unsubmit");
        if(!CommonUtils.isNull(accountRecordList)) {
            DispatchServiceHelper.invokeBizService("occ", "occba", "Occba_RebateAccountPoolService", "updateRebateAccountPool", new Object[] {  accountRecordList });
        }
    }

    /**
     * Builds the records and then sets an update type on each. Payment records are in both lists,
     * because the builder appends them to the returned list. The second loop runs last and
     * overrides their type for submit and unsubmit. Example: on submit a regular record gets
     * amountOccupy, while a payment record ends with useAmount.
     */
    private static List<AccountRecord> getAccountRecordList(DynamicObject[] orderDynObjs,boolean isNevigate,boolean isSubmit,ISetAccountRecord iAccountRecord,String operatorStr){

        List<AccountRecord>  paymentAccountRecordList = new ArrayList<AccountRecord>(orderDynObjs.length);
        List<AccountRecord> accountRecordList = getAccountRecordList(orderDynObjs, isNevigate, isSubmit,paymentAccountRecordList,iAccountRecord);
        AccountUpdateTypeEnum updateType = AccountUpdateTypeEnum.amountOccupy;
        // An operator other than these four strings keeps the default amountOccupy.
        switch (operatorStr){
            case "submit":
                updateType = AccountUpdateTypeEnum.amountOccupy;
                break;
            case "unsubmit":
                updateType = AccountUpdateTypeEnum.amountRelease;
                break;
            case "audit":
                updateType = AccountUpdateTypeEnum.useAmount;
                break;
            case "unaudit":
                updateType = AccountUpdateTypeEnum.useAmountRelease;
                break;
        }
        for (AccountRecord accountRecord : accountRecordList) {
            accountRecord.setUpdateType(updateType.getValue());
        }
        for(AccountRecord accountRecord : paymentAccountRecordList){
            if("submit".equals(operatorStr)){
                updateType = AccountUpdateTypeEnum.useAmount;
            }else if("unsubmit".equals(operatorStr)){
                updateType = AccountUpdateTypeEnum.useAmountRelease;
            }
            accountRecord.setUpdateType(updateType.getValue());
        }
        return accountRecordList;
    }

    /**
     * For each order, turns each qualifying receipt entry into an AccountRecord. Entries whose
     * offset type is 2 are payment records and are kept only when the order's updatemoneytime fits
     * the run: SUBMIT time on submit or negated runs, AUDIT time on non-submit runs. Other payment
     * entries are dropped, and all remaining entries become regular records.
     */
    private static List<AccountRecord> getAccountRecordList(DynamicObject[] orderDynObjs,boolean isNevigate,boolean isSubmit,List<AccountRecord> paymentAccountRecordList,ISetAccountRecord iAccountRecord){
        List<AccountRecord> accountRecordList  = new ArrayList<AccountRecord>(orderDynObjs.length);
        for(DynamicObject orderDynObj:orderDynObjs){
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            for(DynamicObject recEntryDynObj:recEntryColl) {
                if(isCanCreateRecord(recEntryDynObj,isSubmit)) {
                    AccountRecord accountRecord = createAccountRecord(orderDynObj,recEntryDynObj,isNevigate);
                    if(iAccountRecord != null){
                        // The hook may adjust each record after it is built and before it is
                        // sorted into payment or regular.
                        iAccountRecord.setAccountRecord(accountRecord,orderDynObj);
                    }
                    if("2".equals(DynamicObjectUtils.getString(recEntryDynObj.getDynamicObject("receiptoffsetid"), "type"))) {
                        String value = DynamicObjectUtils.getString(orderDynObj,"updatemoneytime");
                        if(ControlTimeEnum.SUBMIT.getValue().equals(value) && (isSubmit || isNevigate)){
                            // A payment record does not change the occupied amount.
                            accountRecord.setUpdateOccupy(false);
                            paymentAccountRecordList.add(accountRecord);
                        }else if(ControlTimeEnum.AUDIT.getValue().equals(value) && (!isSubmit)){
                            accountRecord.setUpdateOccupy(false);
                            paymentAccountRecordList.add(accountRecord);
                        }
                    }else {
                        accountRecordList.add(accountRecord);
                    }
                }
            }
        }
        // The caller's payment list is filled and also appended here, so the returned list holds
        // both kinds, regular records first.
        accountRecordList.addAll(paymentAccountRecordList);
        return accountRecordList;
    }

    /**
     * An entry qualifies when its usedamount is not zero and it has an account type; on submit the
     * amount must also be positive. Example: usedamount -50 with an account type qualifies in a
     * non-submit run but not on submit, and 0 never qualifies.
     */
    private static boolean isCanCreateRecord(DynamicObject recEntryDynObj,boolean isSubmit){
        BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
        if(usedamount.compareTo(BigDecimal.ZERO) == 0){
            return false;
        }
        if(DynamicObjectUtils.getPkValue(recEntryDynObj,"accounttypeid") > 0){
            if(isSubmit && BigDecimal.ZERO.compareTo(usedamount) >= 0){
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills a record from the order header and one receipt entry; the amount is usedamount,
     * negated when isNevigate is true.
     */
    private static AccountRecord createAccountRecord(DynamicObject orderDynObj,DynamicObject recEntryDynObj,boolean isNevigate){
        AccountRecord accountRecord  = new AccountRecord();
        accountRecord.setBillType("B");
        accountRecord.setBillEntity("ocbsoc_saleorder");
        accountRecord.setSourceBillNo(orderDynObj.getString("billno"));
        accountRecord.setChannelId(DynamicObjectUtils.getPkValue(orderDynObj,"balancechannelid"));
        accountRecord.setSourceBillId(DynamicObjectUtils.getPkValue(orderDynObj));
        accountRecord.setSourceEntryId(DynamicObjectUtils.getPkValue(recEntryDynObj));
        accountRecord.setAccountType(DynamicObjectUtils.getPkValue(recEntryDynObj,"accounttypeid"));
        BigDecimal usedamount = recEntryDynObj.getBigDecimal("usedamount");
        if(isNevigate){
            accountRecord.setAmount(usedamount.negate());
        }else{
            accountRecord.setAmount(usedamount);
        }
        accountRecord.setCurrencyId(DynamicObjectUtils.getPkValue(orderDynObj,"settlecurrency"));
        // The item list only includes goods lines whose line type's money account equals this
        // entry's account type.
        accountRecord.setSupList(getItemSupList(orderDynObj.getDynamicObjectCollection("goodslist"),accountRecord.getAccountType()));
        long saleChannelId = DynamicObjectUtils.getPkValue(orderDynObj,"salechannelid");
        // An order with a sale channel targets the channel pool of that receiving channel.
        // Otherwise the brand pool is used, keyed by the balance channel's customer and the settle
        // org.
        if(saleChannelId > 0) {
            accountRecord.setPoolType(AccountPoolTypeEnum.CHANNEL.getValue());
            accountRecord.setReceiveChannelId(saleChannelId);
        }else {
            accountRecord.setCustomerId(DynamicObjectUtils.getPkValue(orderDynObj.getDynamicObject("balancechannelid"),"customer"));
            accountRecord.setOrgId(DynamicObjectUtils.getPkValue(orderDynObj,"settleorgid"));
            accountRecord.setPoolType(AccountPoolTypeEnum.BRANDS.getValue());
        }

        return accountRecord;
    }

    /**
     * Keeps goods lines whose order line type points at the given money account and whose item
     * type is not combined goods. Each kept line becomes an ItemSup with its item, material,
     * auxpty and unit ids, and alterqty as the update quantity.
     */
    private static List<ItemSup> getItemSupList(DynamicObjectCollection itemEntryColl,long moneyAccountId){
        List<ItemSup> supList = itemEntryColl.stream().filter(
                dynObj->moneyAccountId==DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"),"moneyaccountid")
                        && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())!=DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("itemid"),"itemtypeid")
        ).map(dynObj->{
            ItemSup itemSup = new ItemSup();
            itemSup.setItemId(DynamicObjectUtils.getPkValue(dynObj,"itemid"));
            itemSup.setMaterialId(DynamicObjectUtils.getPkValue(dynObj,"materialid"));
            itemSup.setAuxptyId(DynamicObjectUtils.getPkValue(dynObj,"auxptyid"));
            itemSup.setUnitId(DynamicObjectUtils.getPkValue(dynObj,"unitid"));
            itemSup.setUpdateQty(dynObj.getBigDecimal("alterqty"));
            return itemSup;
        }).collect(Collectors.toList());
        return supList;
    }



    /**
     * @Description: 保存销售订单付款状态
     * @param billDynObjList 销售订单动态实体集合
     * @param checkResultList 可收款校验结果集合
     * @return void
     */
    public void saveSaleOrderPaystatus(List<DynamicObject> billDynObjList,List<OrderRecCheckResult> checkResultList){
        // For each order with a matching check result (matched by order id, first match only),
        // sets paystatus from the check status and records the used amount on a fixed
        // receipt-offset entry. It then recomputes the totals and saves. Orders with no matching
        // result are neither changed nor saved.
        List<DynamicObject> saveDynObjList = new ArrayList<DynamicObject>(billDynObjList.size());
        for(DynamicObject billDynObj:billDynObjList) {
            long orderId = billDynObj.getLong("id");
            for (OrderRecCheckResult orderRecCheckResult : checkResultList) {
                if(orderId == orderRecCheckResult.getOrderId()) {
                    // PAYMENT status marks the order as received; any other status marks it as not
                    // received.
                    if (RecCheckStatusEnum.PAYMENT.equals(orderRecCheckResult.getRecCheckStatus())) {
                        billDynObj.set("paystatus", SaleOrderReceStatus.ALREADY_RECE.getFlagStr());
                    } else {
                        billDynObj.set("paystatus", SaleOrderReceStatus.NO_RECE.getFlagStr());
                    }
                    String value = DynamicObjectUtils.getString(billDynObj,"updatemoneytime");
                    // An existing SUBMIT or AUDIT control time is kept; any other value is
                    // replaced by the one from the check result.
                    if(!ControlTimeEnum.SUBMIT.getValue().equals(value) && !ControlTimeEnum.AUDIT.getValue().equals(value)){
                        billDynObj.set("updatemoneytime", orderRecCheckResult.getUpdateMoneyTime().getValue());
                    }

                    //增加账务变动详细记录
                    DynamicObjectCollection recEntryColl = billDynObj.getDynamicObjectCollection("recentryentity");
                    boolean isExistPayment = false;
                    for(DynamicObject recEntryDynObj:recEntryColl){
                        // Looks for the receipt entry whose offset has this fixed id and
                        // overwrites its used amount; only the first such entry is updated.
                        if(DynamicObjectUtils.getPkValue(recEntryDynObj,"receiptoffsetid") == 1026781817216422912L){
                            recEntryDynObj.set("usedamount",orderRecCheckResult.getUsedAmount());
                            isExistPayment = true;
                            break;
                        }
                    }
                    // When no such entry exists, a new one is added with that offset and a fixed
                    // incentive account, both loaded by id, and the used amount from the result.
                    if(!isExistPayment){
                        DynamicObject recEntryDynObj = new DynamicObject(recEntryColl.getDynamicObjectType());
                        recEntryDynObj.set("receiptoffsetid",BusinessDataServiceHelper.loadSingle(1026781817216422912L,"ocdbd_receiptoffset"));
                        recEntryDynObj.set("accounttypeid",BusinessDataServiceHelper.loadSingle(1176015964144286720L,"ocdbd_incentiveaccount"));
                        recEntryDynObj.set("usedamount",orderRecCheckResult.getUsedAmount());
                        recEntryColl.add(recEntryDynObj);
                    }
                    // Totals are recomputed after the entry change, so sumrecamount includes the
                    // new used amount.
                    calcualteSumUnRecAmount(billDynObj);
                    saveDynObjList.add(billDynObj);
                    // Stops at the first matching result for this order.
                    break;
                }
            }
        }
        if(saveDynObjList.size()>0) {
            SaveServiceHelper.save(saveDynObjList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * @Description: 计算累计已收款金额、累计未收款金额
     * @param orderDynObj
     * @return void
     */

    public void calcualteSumUnRecAmount(DynamicObject orderDynObj){
        // The received total is the sum of usedamount over entries whose offset type is not 3,
        // minus the sum over type-3 entries; unreceived is the receivable total minus that.
        // Example: type-1 entries of 100 and 30 and a type-3 entry of 20 give 110 received, and
        // with 200 receivable that leaves 90 unreceived.
        DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
        BigDecimal sumUsedAmount = recEntryColl.stream().filter(obj->!"3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"),"type")))
                .map(obj->obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
        BigDecimal manualUsedAmount= recEntryColl.stream().filter(obj->"3".equals(DynamicObjectUtils.getString(obj.getDynamicObject("receiptoffsetid"),"type")))
                .map(obj->obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add).negate();
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        BigDecimal sumreceivableamount = orderDynObj.getBigDecimal("sumreceivableamount");
        orderDynObj.set("sumrecamount",sumUsedAmount);
        orderDynObj.set("sumunrecamount",sumreceivableamount.subtract(sumUsedAmount));
    }

    /**
     * @Description: 计算优惠摊销金额
     * @param orderDynObjs 销售订单动态实体数据包
     * @return void
     */
    public void calRecDiscount(DynamicObject[] orderDynObjs){
        // Spreads the shared offset amounts over goods lines in proportion to their tax amount, in
        // two groups, and then spreads the knead-price amounts. Orders with a receivable total of
        // zero or less skip the discount step but still go through the knead step.
        if(CommonUtils.isNull(orderDynObjs)){
            return ;
        }
        // A default of 2 decimal places is used until a settle currency supplies its amtprecision.
        int amountPrecision = 2;
        for(DynamicObject orderDynObj:orderDynObjs){
            BigDecimal sumreceivableamount = orderDynObj.getBigDecimal("sumreceivableamount");
            if(sumreceivableamount.compareTo(BigDecimal.ZERO) > 0){
                DynamicObject currency = orderDynObj.getDynamicObject("settlecurrency");
                if(currency != null){
                    amountPrecision = currency.getInt("amtprecision");
                }
                DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
                // The algorithm object recalculates a line's dependent amounts after each
                // recdiscount change.
                DemandOrderAlgorithmForOp orderAlgo = new DemandOrderAlgorithmForOp(orderDynObj);
                // The amount spread over ordinary lines comes from shared receipt entries with a
                // zero bill amount, as summed by getRecEntitySumUsedAmount.
                BigDecimal sumUsedAmount = getRecEntitySumUsedAmount(recEntryColl);
                DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("goodslist");
                // Lines whose line type has offsettype 1 are left out here and are handled per
                // money account in the next step.
                List<DynamicObject> orderEntyList = entryColl.stream().filter(dynObj->!"1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"),"offsettype")))
                        .collect(Collectors.toList());

                setEntryRecDiscount(orderEntyList,orderAlgo,sumUsedAmount,sumreceivableamount,amountPrecision);

                setEntryRecDiscountByOrderLineType(entryColl,recEntryColl,orderAlgo,amountPrecision);
            }
        }

        // Knead amounts are computed for every order after the loop, whatever its receivable
        // total.
        calculateKneadtaxamount(orderDynObjs);

    }

    /**
     * @Description: 计算捏价摊销金额
     * @param orderDynObjs 销售订单动态实体数据包
     * @return void
     */
    public void calculateKneadtaxamount(DynamicObject[] orderDynObjs){
        // For each order, takes the knead-priced lines that are not combined goods and sums their
        // tax amount. It subtracts the fixed value (alterqty times kneadprice) of lines with a
        // specified knead price, and spreads the rest over the other knead lines by standard
        // amount.
        if(CommonUtils.isNull(orderDynObjs)){
            return ;
        }
        int amountPrecision = 2;
        for(DynamicObject orderDynObj:orderDynObjs){
            DynamicObject currency = orderDynObj.getDynamicObject("settlecurrency");
            if(currency != null){
                amountPrecision = currency.getInt("amtprecision");
            }
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("goodslist");
            List<DynamicObject> kneadPriceList = entryColl.stream()
                    .filter(obj->obj.getBoolean("iskneadprice") && Long.parseLong(GoodsTypeEnum.COMBINEGOODS.getValue())
                            !=DynamicObjectUtils.getPkValue(obj.getDynamicObject("itemid"),"itemtypeid")).collect(Collectors.toList());
            BigDecimal sumTaxAmount = kneadPriceList.stream().map(obj->obj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sumStandardAmount = kneadPriceList.stream().filter(obj->!obj.getBoolean("isspecifykneadprice")).map(obj->obj.getBigDecimal("standardamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            int precision = amountPrecision;
            // Each specified line is rounded before summing. Example at precision 2: alterqty 3
            // and kneadprice 1.255 give 3.765, which counts as 3.77.
            BigDecimal sumKneadStandardAmount = kneadPriceList.stream().filter(obj->obj.getBoolean("isspecifykneadprice")).map(obj->obj.getBigDecimal("alterqty").multiply(obj.getBigDecimal("kneadprice")).setScale(precision,BigDecimal.ROUND_HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);

            // Only unspecified lines with a positive standard amount receive a share; this step
            // gives specified lines nothing.
            List<DynamicObject> list = kneadPriceList.stream().filter(dynObj->!dynObj.getBoolean("isspecifykneadprice") && dynObj.getBigDecimal("standardamount").compareTo(BigDecimal.ZERO)>0)
                    .collect(Collectors.toList());
            sumTaxAmount = sumTaxAmount.subtract(sumKneadStandardAmount);
            calculateKneadtaxamount(list,sumTaxAmount,sumStandardAmount,amountPrecision);
        }
    }

    /**
     * Gives each line standardAmount × sumTaxAmount / sumStandardAmount, rounded half up, and
     * gives the last line the remainder so the shares add up to sumTaxAmount. Example: tax 10 over
     * three lines of standard 1 (sum 3) gives 3.33, 3.33 and 10 − 6.66 = 3.34. A zero standard sum
     * gives every line zero.
     */
    private void calculateKneadtaxamount(List<DynamicObject> kneadPriceList,BigDecimal sumTaxAmount,BigDecimal sumStandardAmount,int amountPrecision){
        BigDecimal useKneadTaxAmount = BigDecimal.ZERO;
        int i = 0;
        for(DynamicObject entryDynObj:kneadPriceList){
            BigDecimal standardAmount = entryDynObj.getBigDecimal("standardamount");
            BigDecimal sumKneadTaxAmount = (sumStandardAmount.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
                    :standardAmount.multiply(sumTaxAmount).divide(sumStandardAmount,amountPrecision, RoundingMode.HALF_UP);
            // The remainder replaces the last share only when that share computed positive.
            if((i == kneadPriceList.size()-1) && sumKneadTaxAmount.compareTo(BigDecimal.ZERO) >0){
                sumKneadTaxAmount = sumTaxAmount.subtract(useKneadTaxAmount);
            }
            setKneadtaxamount(entryDynObj,sumKneadTaxAmount,standardAmount,amountPrecision);
            useKneadTaxAmount = useKneadTaxAmount.add(sumKneadTaxAmount);
            i++;
        }
    }

    /**
     * Splits a line's knead tax amount and standard amount over its subentries by sub_qty /
     * alterqty, and the last subentry takes the remainder. Example: 10 with alterqty 3 and sub
     * quantities 1, 1, 1 gives 3.33, 3.33 and 3.34. With zero amounts every subentry is set to
     * zero; a line with no subentries is left unchanged.
     */
    private static void setKneadtaxamount(DynamicObject entryDynObj,BigDecimal sumKneadTaxAmount,BigDecimal sumStandardAmount,int amountPrecision){
        BigDecimal kneadTaxAmount = BigDecimal.ZERO;
        BigDecimal useKneadTaxAmount = BigDecimal.ZERO;
        BigDecimal standardAmount = BigDecimal.ZERO;
        BigDecimal useStandardAmount = BigDecimal.ZERO;
        DynamicObjectCollection subPlanEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
        int size = subPlanEntryColl.size();
        for(int i=0;i<size;i++){
            DynamicObject subPlanEntryDynObj = subPlanEntryColl.get(i);
            if(i == size-1){
                kneadTaxAmount = sumKneadTaxAmount.subtract(useKneadTaxAmount);
                standardAmount = sumStandardAmount.subtract(useStandardAmount);
            }else{
                BigDecimal subqty = subPlanEntryDynObj.getBigDecimal("sub_qty");
                BigDecimal approveqty = entryDynObj.getBigDecimal("alterqty");
                // With more than one subentry, alterqty must not be zero, or the division throws
                // ArithmeticException.
                kneadTaxAmount = sumKneadTaxAmount.multiply(subqty).divide(approveqty,amountPrecision, RoundingMode.HALF_UP);
                standardAmount = sumStandardAmount.multiply(subqty).divide(approveqty,amountPrecision, RoundingMode.HALF_UP);
            }
            subPlanEntryDynObj.set("kneadtaxamount",kneadTaxAmount);
            subPlanEntryDynObj.set("substandardamount",standardAmount);
            useKneadTaxAmount = useKneadTaxAmount.add(kneadTaxAmount);
            useStandardAmount = useStandardAmount.add(standardAmount);
        }
    }

    /**
     * Spreads sumUsedAmount over the lines by taxamount / sumreceivableamount, skipping combined
     * goods. The last line, if it is not combined goods, takes the remainder so the parts add up
     * exactly.
     */
    private static void setEntryRecDiscount(List<DynamicObject> entryColl,DemandOrderAlgorithmForOp orderAlgo,BigDecimal sumUsedAmount,BigDecimal sumreceivableamount,int amountPrecision){
        BigDecimal sumRecdiscount = BigDecimal.ZERO;
        BigDecimal recdiscount;
        int size = entryColl.size();
        for(int i=0;i<size;i++){
            DynamicObject itemDynObj = entryColl.get(i).getDynamicObject("itemid");
            // Combined goods are recognized by their itemtypeid_id value; a line with no item
            // counts as ordinary.
            if(itemDynObj == null || !GoodsTypeEnum.COMBINEGOODS.getValue().equals(itemDynObj.getString(String.join("_","itemtypeid","id")))) {
                if (i == size - 1) {
                    recdiscount = sumUsedAmount.subtract(sumRecdiscount);
                } else {
                    // Example: a used amount of 50 over a receivable of 200 gives a line with tax
                    // 80 a discount of 80 × 50 / 200 = 20.00.
                    recdiscount = entryColl.get(i).getBigDecimal("taxamount").multiply(sumUsedAmount).divide(sumreceivableamount, amountPrecision, BigDecimal.ROUND_HALF_UP);
                }
                entryColl.get(i).set("recdiscount", recdiscount);
                // seq is 1-based, while the algorithm takes a 0-based row index.
                orderAlgo.calByEntryChange("recdiscount", entryColl.get(i).getInt("seq") - 1);
                sumRecdiscount = sumRecdiscount.add(recdiscount);
            }
        }
    }

    /**
     * Handles lines whose line type has offsettype 1. It groups them by the line type's money
     * account and, for each account, spreads the usedamount of shared type-1 receipt entries with
     * a positive bill amount for that account over the group's lines by tax amount.
     */
    private static void setEntryRecDiscountByOrderLineType(List<DynamicObject> entryColl,DynamicObjectCollection recEntryColl,DemandOrderAlgorithmForOp orderAlgo,int amountPrecision){
        Map<Long, List<DynamicObject>> orderLindeTypeMap = entryColl.stream().filter(dynObj->"1".equals(DynamicObjectUtils.getString(dynObj.getDynamicObject("orderlinetypeid"),"offsettype")))
                .collect(Collectors.groupingBy(dynObj->DynamicObjectUtils.getPkValue(dynObj.getDynamicObject("orderlinetypeid"),"moneyaccountid")));


        for(Map.Entry<Long, List<DynamicObject>> entry : orderLindeTypeMap.entrySet()){
            long moneyAccountId = entry.getKey().longValue();
            BigDecimal sumUsedAmount =  recEntryColl.stream().filter(obj-> obj.getBoolean("isshareoffset") && obj.getBigDecimal("billamount").compareTo(BigDecimal.ZERO)>0
                    && "1".equals(obj.getDynamicObject("receiptoffsetid").getString("type")) && (moneyAccountId==DynamicObjectUtils.getPkValue(obj,"accounttypeid"))).map(obj->obj.getBigDecimal("usedamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The base for each group is that group's own tax total, not the order's receivable
            // total.
            BigDecimal sumreceivableamount =  entry.getValue().stream().map(obj->obj.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            setEntryRecDiscount(entry.getValue(),orderAlgo,sumUsedAmount,sumreceivableamount,amountPrecision);
        }

    }

    /**
     * Sums shared entries with a zero bill amount that are not type 3, then subtracts shared
     * type-3 entries whatever their bill amount. Shared entries with a positive bill amount are
     * left to the per-account step.
     */
    private static BigDecimal getRecEntitySumUsedAmount(DynamicObjectCollection recEntryColl){
        BigDecimal sumUsedAmount = recEntryColl.stream().filter(obj-> obj.getBoolean("isshareoffset") && obj.getBigDecimal("billamount").compareTo(BigDecimal.ZERO)==0
                && !"3".equals(obj.getDynamicObject("receiptoffsetid").getString("type"))).map(obj->obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal manualUsedAmount= recEntryColl.stream().filter(obj->obj.getBoolean("isshareoffset") && "3".equals(obj.getDynamicObject("receiptoffsetid").getString("type")))
                .map(obj->obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add).negate();
        sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
        return sumUsedAmount;
    }

    /**
     * @Description: 撤销计算优惠摊销
     * @param orderDynObjs 销售订单数据包
     * @return void
     */
    public void CancelCalRecDiscount(DynamicObject[] orderDynObjs){
        // Undoes calRecDiscount: it zeroes recdiscount on every line and recalculates each one,
        // clears the knead amounts on subentries, and recomputes the received and unreceived
        // totals. The totals use the calcualteSumUnRecAmount rule, except that entries without a
        // receipt offset are skipped here.
        if(CommonUtils.isNull(orderDynObjs)){
            return ;
        }
        int amountPrecision = 2;
        for(DynamicObject orderDynObj:orderDynObjs){
            DynamicObject currency = orderDynObj.getDynamicObject("settlecurrency");
            if(currency != null){
                amountPrecision = currency.getInt("amtprecision");
            }
            DemandOrderAlgorithmForOp orderAlgo = new DemandOrderAlgorithmForOp(orderDynObj);
            DynamicObjectCollection entryColl = orderDynObj.getDynamicObjectCollection("goodslist");
            int size = entryColl.size();
            for(int i=0;i<size;i++) {
                entryColl.get(i).set("recdiscount", BigDecimal.ZERO);
                // The row index here is the loop index, while calRecDiscount passes seq − 1; the
                // two agree when seq runs from 1 to n.
                orderAlgo.calByEntryChange("recdiscount", i);

                setKneadtaxamount(entryColl.get(i), BigDecimal.ZERO, BigDecimal.ZERO, amountPrecision);


            }
            DynamicObjectCollection recEntryColl = orderDynObj.getDynamicObjectCollection("recentryentity");
            BigDecimal sumUsedAmount = recEntryColl.stream().filter(obj-> obj.getDynamicObject("receiptoffsetid")!=null && !"3".equals(obj.getDynamicObject("receiptoffsetid").getString("type")))
                    .map(obj->obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal manualUsedAmount= recEntryColl.stream().filter(obj-> obj.getDynamicObject("receiptoffsetid")!=null && "3".equals(obj.getDynamicObject("receiptoffsetid").getString("type")))
                    .map(obj->obj.getBigDecimal("usedamount")).reduce(BigDecimal.ZERO,BigDecimal::add).negate();
            sumUsedAmount = sumUsedAmount.add(manualUsedAmount);
            BigDecimal sumreceivableamount = orderDynObj.getBigDecimal("sumreceivableamount");
            orderDynObj.set("sumrecamount",sumUsedAmount);
            orderDynObj.set("sumunrecamount",sumreceivableamount.subtract(sumUsedAmount));
        }
    }

    /**
     * Returns the id of an enabled line type flagged as default, or 0 when there is none; if
     * several match, queryOne returns one of them.
     */
    public long getDefaultOrderLineType(){
        QFilter filter = new QFilter("isdefault", "=", Checked.YES.toString());
        filter.and("enable", "=", Checked.YES.toString());
        DynamicObject defaultData =  QueryServiceHelper.queryOne("ocdbd_orderlinetype", String.join(",", "id", "name"), filter.toArray());
        if(defaultData != null){
            return defaultData.getLong("id");
        }
        return 0;
    }

    /**
     * Takes the first id from the set the helper returns, so the warehouse chosen depends on that
     * set's iteration order. With no stock org or no warehouse ids, the query runs for id 0, and
     * null is returned when nothing loads.
     */
    public DynamicObject getDefaultWarehouseId(long stockOrgId){
        long warehouseId = 0;
        if(stockOrgId >0){
            Set<Long> stockIds = SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrgId);
            if(!CommonUtils.isNull(stockIds)){
                warehouseId = (long)stockIds.toArray()[0];
            }
        }
        QFilter filter = new QFilter("id", "=", warehouseId);
        DynamicObject[] dataArray = BusinessDataServiceHelper.load("bd_warehouse",
                String.join(",", "id", "name","number"), filter.toArray());
        if(dataArray!=null && dataArray.length>0){
            return dataArray[0];
        }else{
            return null;
        }
    }

    /**
     * @Description: 是否捏价订单
     * @param saleOrgId 销售组织
     * @param  item 商品
     * @return boolean
     */
    public boolean getIsKneadPrice(long saleOrgId, DynamicObject item){
        // True only when the org parameter allows knead pricing and the item's iskneadprice flag
        // is set. A null item gives false, but the org parameter is still read.
        boolean param_isKneadPrice = CustomerParamsUtil.isKneadPrice(saleOrgId);
        Boolean isKneadPrice = false;
        if(item!=null) {
            isKneadPrice = param_isKneadPrice && DynamicObjectUtils.getBoolean(item,"iskneadprice");
        }
        return isKneadPrice;
    }

    /**
     * @Description: 获取补发商品列表
     * property=id,item,material,auxpty,unitid,supqty,occupyqty,availableqty
     * @param customerId
     * @param orgId
     * @param channelId
     * @param setCurrencyId
     * @param accountTypeId
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public DynamicObjectCollection getSupplementItemList(long customerId,long orgId,long channelId,long setCurrencyId,long accountTypeId){
        // Filters supplement rows on every part of their rebate account: customer, org, channel,
        // settle currency and account type.
        QFilter filter = new QFilter(String.join(".","rebateaccount", "customer"), "=", customerId);
        filter = filter.and(new QFilter(String.join(".","rebateaccount", "org"), "=",orgId));
        filter = filter.and(new QFilter(String.join(".","rebateaccount", "channel"), "=",channelId));
        filter = filter.and(new QFilter(String.join(".","rebateaccount", "setcurrency"), "=",setCurrencyId));
        filter = filter.and(new QFilter(String.join(".","rebateaccount", "accounttype"),"=",accountTypeId));
        DynamicObjectCollection dynObjColl = QueryServiceHelper.query("occba_supplement",
                String.join(",","id","item",
                        "material","auxpty",
                        "unitid","supqty",
                        "occupyqty","availableqty"),filter.toArray());
        return dynObjColl;
    }
    /**
     * @Description: 获取补发商品列表
     * property=id,item,item.baseunit,material,auxpty,unitid,supqty,occupyqty,availableqty
     * @param selectionPkValues 主键集合
     * @return kd.bos.dataentity.entity.DynamicObjectCollection
     */
    public DynamicObjectCollection getSupplementItemList(List<Object> selectionPkValues){
        // Returns null, not an empty collection, when no keys are given. Keys are converted to
        // long before the query.
        if(selectionPkValues != null && selectionPkValues.size() !=0){
            QFilter filter = new QFilter("id", "in", CollectionUtil.convertToLong(selectionPkValues));
            DynamicObjectCollection dynObjColl = QueryServiceHelper.query("occba_supplement",
                    String.join(",","id","item","item.baseunit",
                            "material","auxpty",
                            "unitid","supqty",
                            "occupyqty","availableqty"),filter.toArray());
            return dynObjColl;
        }
        return null;

    }


    public DynamicObject getDefaultDistributionMode() {
        // Loads one fixed distribution mode record by its id and returns whatever loadSingle
        // returns.
        DynamicObject distributionMode= BusinessDataServiceHelper.loadSingle(926596971228197888L,"ocdbd_distributionmode");
        return distributionMode;

    }
}
