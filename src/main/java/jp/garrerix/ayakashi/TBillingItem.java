/*
 * Keeps the catalogue of purchasable items and their purchase state, persisted as JSON in
 * SharedPreferences. The constructor loads the saved JSON, or falls back to the listitems text
 * file read through avg.tStorageBeta. initialize parses it, then reloadJsonFile merges in the
 * file's current fields and any items the file adds, and save writes the result back. Item "0" is
 * handled apart from the rest: it is granted whenever trialDisabled is false, and it is skipped by
 * the content id lists and by isTrial. Store content ids are built from cid, prefixed with the
 * file's info.package value unless that is null or the text "null".
 */
package jp.garrerix.ayakashi;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TBillingItem {
    private static final String PreferencesName="BillingItems";
    private static final String PreferencesKey="json";
    public static final String BillingItemsList="listitems";

    List<Item> itemList =new ArrayList<>();
    private String packageName;

    private Avg avg;

    /**
     * Even when saved JSON exists, initialize still merges the file, and the merged list is saved
     * straight away.
     */
    TBillingItem(Avg act) {
        avg=act;
        String s=load();
        if(s==null)s=loadJsonFile(BillingItemsList);
        initialize(s);
        save();
    }

    void initialize(String s) {
        try {
            // If s is not valid JSON or lacks "items", the exception is swallowed before clear, so
            // itemList keeps whatever it held.
            JSONObject jobj=new JSONObject(s);
            JSONArray items = jobj.getJSONArray ("items");
            itemList.clear();
            for(int i=0;i<items.length();i++){
                itemList.add(new Item(items.getJSONObject(i)));
            }
        } catch (JSONException e) {
        }
        // Saved entries carry no cid or display text, so this merge is their only source; it must
        // run after the saved list is built so matching ids get updated rather than duplicated.
        reloadJsonFile();
        // Re-grants item "0" on every initialize when the trial is enabled, whatever the saved
        // purchased flag says.
        if(!avg.settings.trialDisabled)setPurchased("0");
    }

    Item containsKey(String id){
        for(Item item:itemList) {
            if (item.itemId.equals(id)) return item;
        }
        return null;
    }

    /**
     * Matches by the full store id, so with package "pkg" and cid "a1" the id must be "pkg_a1"
     * rather than "a1".
     */
    Item getItemId(String id){
        for(Item item:itemList) {
            String cid=item.cid;
            if(packageName!=null&&!packageName.equals("null"))cid=packageName+"_"+cid;
            if (id.equals(cid)) return item;
        }
        return null;
    }

    /**
     * Returns positions in itemList, not ids; a null itemId selects every visible item.
     */
    List<Integer> getVisibleList(String itemId){
        List<Integer> visibleList=new ArrayList<>();
        int index=0;
        for(Item item:itemList) {
            if(item.visible&&(itemId==null||itemId.equals(item.itemId)))visibleList.add(index);
            index++;
        }
        return visibleList;
    }

    List<String> getContentsIdList(){
        List<String> idList=new ArrayList<>();
        for(Item item:itemList) {
            if(item.itemId.equals("0"))continue;
            if(item.cid!=null&&item.cid.length()>0){
                String cid=item.cid;
                if(packageName!=null&&!packageName.equals("null"))cid=packageName+"_"+cid;
                idList.add(cid);
            }
        }
        return idList;
    }

    public String getContentsId(String id) {
        for(Item item:itemList) {
            if (item.itemId.equals(id)) {
                if(item.cid!=null&&item.cid.length()>0){
                    String cid=item.cid;
                    if(packageName!=null&&!packageName.equals("null"))cid=packageName+"_"+cid;
                    return cid;
                }
            }
        }
        return null;
    }

    public String getCid(String id) {
        for(Item item:itemList) {
            if (item.itemId.equals(id)) {
                if(item.cid!=null&&item.cid.length()>0){
                    return item.cid;
                }
            }
        }
        return null;
    }

    /**
     * With noEnough true, purchased items are left out; item "0" and items without a cid are
     * always left out.
     */
    List<String> getItemIdList2(boolean noEnough){
        List<String> idList=new ArrayList<>();
        for(Item item:itemList) {
            if(item.itemId.equals("0"))continue;
            if(!noEnough||!item.purchased){
                if(item.cid!=null&&item.cid.length()>0){
                    idList.add(item.itemId);
                }
            }
        }
        return idList;
    }

    List<String> getItemIdList(){
        List<String> idList=new ArrayList<>();
        for(Item item:itemList) {
            idList.add(item.itemId);
        }
        return idList;
    }

    /**
     * conditions is an index into itemList naming a prerequisite item; any negative value means
     * none, so conditions 2 returns whether itemList.get(2) is purchased.
     */
    boolean checkConditions(Item item){
        if(item.conditions<0)return true;
        return itemList.get(item.conditions).purchased;
    }

    boolean isPurchased(String id){
        Item item=containsKey(id);
        if(item!=null)return item.purchased;
        return false;
    }

    /**
     * Returns true only when the item exists and was not already purchased; an unknown id changes
     * nothing and returns false.
     */
    boolean setPurchased(String id) {
        Item item=containsKey(id);
        boolean f=false;
        if(item!=null) {
            f=!item.purchased;
            item.purchased=true;
        }
        return f;
    }

    void clearPurchased() {
        for(Item item:itemList) {
            item.purchased=false;
        }
        // Purchases are wiped first, then item "0" is granted again just as initialize does.
        if(!avg.settings.trialDisabled)setPurchased("0");
    }

    /**
     * Joins the pack numbers of purchased items with commas, giving for example "1,3", or an empty
     * string when none are purchased.
     */
    String getPackList(){
        StringBuilder s=new StringBuilder();
        for(Item item:itemList) {
            if(item.purchased) {
                if(s.length()>0)s.append(',');
                s.append(item.pack);
            }
        }
        return s.toString();
    }

    /**
     * True when no item other than "0" is purchased, which includes an empty list.
     */
    boolean isTrial(){
        for(Item item:itemList){
            if(item.itemId.equals("0"))continue;
            if(item.purchased)return false;
        }
        return true;
    }

    /**
     * Serialises only the fields Item.get writes, indented by 4; returns null if a JSONException
     * occurs.
     */
    private String getJsonObject() {
        String data=null;
        try {
            JSONObject jobj=new JSONObject();
            JSONArray items=new JSONArray();
            for(Item item:itemList){
                items.put(item.get());
            }
            jobj.put("items",items);

            data=jobj.toString(4);
        } catch (JSONException e) {
        }
        return data;
    }

    public String loadJsonFile(String fn) {
        // Kept lines are joined with no separator, so a JSON string split across lines is glued
        // together directly.
        List<String> lines = avg.tStorageBeta.loadText(fn);
        StringBuilder sb = new StringBuilder();
        // skip empty lines and lines commented out with ';'
        for (String s : lines) {
            if (s.isEmpty() || s.charAt(0) == ';') continue;
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * For ids already in the list, visible, cid and conditions come from the file, and display
     * text is copied only for visible items; unknown ids are appended as new items. A
     * JSONException stops the loop, leaving earlier entries updated and later ones untouched.
     */
    private void reloadJsonFile() {
        try {
            JSONObject jobj=new JSONObject(loadJsonFile(BillingItemsList));
            JSONObject info=jobj.getJSONObject("info");
            JSONArray items = jobj.getJSONArray ("items");

            // packageName is set before any item is read, so it is updated even if a later item
            // fails to parse.
            packageName=info.getString("package");
            for(int i=0;i<items.length();i++){
                JSONObject jobjItem=items.getJSONObject(i);
                Item item= containsKey(jobjItem.getString("itemId"));
                if(item!=null){
                    item.visible=jobjItem.getBoolean("visible");
                    item.cid=jobjItem.getString("cid");
                    item.conditions=jobjItem.getInt("conditions");
                    if(item.visible) {
                        item.iconFilename = jobjItem.getString("icon");
                        item.title = jobjItem.getString("title");
                        item.description = jobjItem.getString("description");
                        item.price = jobjItem.getString("price");
                        item.point = jobjItem.getString("point");
                    }
                }else{
                    itemList.add(new Item(items.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Reads info.key from the listitems file each call; the text "null" is returned when the file
     * or the key is missing.
     */
    public String getKey() {
        String key="null";
        loadJsonFile(BillingItemsList);
        try {
            JSONObject jobj=new JSONObject(loadJsonFile(BillingItemsList));
            JSONObject info=jobj.getJSONObject("info");
            key=info.getString("key");
        } catch (JSONException e) {
        }
        return key;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * One catalogue entry; pack and conditions default to 0 and both flags to false when their
     * keys are absent.
     */
    class Item {
        String itemId;
        String cid;
        String iconFilename;
        String title;
        String description;
        String price;
        String point;
        int pack;
        int conditions;
        boolean purchased;
        boolean visible;

        Item(JSONObject jsonObject) {
            put(jsonObject);
        }

        /**
         * Unrecognised keys are ignored; a value of the wrong type ends the loop, so keys after it
         * in iteration order stay unset.
         */
        void put(JSONObject jsonObject){
            try {
                Iterator<String> ito = jsonObject.keys();
                while (ito.hasNext()) {
                    String key = ito.next();
                    switch (key) {
                        case "itemId":
                            itemId = jsonObject.getString(key);
                            break;
                        case "cid":
                            cid = jsonObject.getString(key);
                            break;
                        case "icon":
                            iconFilename = jsonObject.getString(key);
                            break;
                        case "title":
                            title = jsonObject.getString(key);
                            break;
                        case "description":
                            description = jsonObject.getString(key);
                            break;
                        case "price":
                            price = jsonObject.getString(key);
                            break;
                        case "point":
                            point = jsonObject.getString(key);
                            break;
                        case "pack":
                            pack = jsonObject.getInt(key);
                            break;
                        case "conditions":
                            conditions = jsonObject.getInt(key);
                            break;
                        case "purchased":
                            purchased = jsonObject.getBoolean(key);
                            break;
                        case "visible":
                            visible = jsonObject.getBoolean(key);
                            break;
                    }
                }
            } catch (JSONException e) {
            }
        }

        /**
         * Holds only the state worth persisting; cid and the display text are refilled from the
         * file on each load.
         */
        JSONObject get() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("itemId", itemId);
                obj.put("pack", pack);
                obj.put("conditions", conditions);
                obj.put("purchased", purchased);
                obj.put("visible", visible);
            } catch (JSONException e) {
            }
            return obj;
        }
    }

    /**
     * apply commits the preferences asynchronously, so the write may land after this method
     * returns.
     */
    void save() {
        SharedPreferences preferences = avg.getSharedPreferences(PreferencesName, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PreferencesKey, getJsonObject());
        editor.apply();
    }

    /**
     * Returns null when nothing has been saved yet, which makes the constructor read the file
     * instead.
     */
    private String load() {
        SharedPreferences preferences = avg.getSharedPreferences(PreferencesName, android.content.Context.MODE_PRIVATE);
        return preferences.getString(PreferencesKey, null);
    }
}
