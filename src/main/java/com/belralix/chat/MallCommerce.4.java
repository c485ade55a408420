package com.belralix.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MallCommerce {

    static final class Buy {
        JSONObject product;
        JSONObject sku;
        JSONObject address;
        int quantity = 1;
        String note = "";
        JSONObject quote;

        /**
         * Exactly one variant is preselected. No variants gives a synthetic "default" sku built
         * from the product's prices and stock. With several variants, sku stays null until the
         * sheet picks one.
         */
        Buy(JSONObject product) {
            this.product = product;
            JSONArray v = product.optJSONArray("variants");
            if (v != null && v.length() == 1) this.sku = v.optJSONObject(0);
            else if (v == null || v.length() == 0) {
                this.sku = new JSONObject();
                try {
                    sku.put("id", "default");
                    sku.put("name", "标准规格");
                    sku.put("price", product.optString("spx_price"));
                    sku.put("cny_price", product.optString("cny_price"));
                    sku.put("stock", product.optInt("stock"));
                } catch (Exception ignored) {}
            }
        }
    }

    private LinearLayout pageRoot, pageBar; private ScrollView pageScroll; private long pageEpoch; private boolean external;
    private Runnable productCapture; private final MainActivity a;
    private LinearLayout productPage(JSONObject p) {
        // Pending work from the previous page is saved or cancelled before the new page replaces
        // it.
        saveProductLocal(); productCapture = null;
        clearBatch();
        cancelPageReads();
        // Each product page opened gets a new epoch value.
        pageEpoch++; external = false;
        pageRoot = col(); pageRoot.setBackgroundColor(MallUi.BACKGROUND);
        pageRoot.setTag("product:" + p.optInt("id"));
        pageBar = row(); pageBar.setPadding(dp(8), dp(4), dp(8), dp(4));
        View back = MallUi.icon(a, "back", MallUi.PRIMARY); back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setContentDescription("返回上一页"); pageBar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48))); back.setOnClickListener(v -> back());
        TextView title = text("商品详情", 17, MallUi.INK); title.setGravity(Gravity.CENTER); title.setTypeface(null, Typeface.BOLD);
        pageBar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        View share = MallUi.icon(a, "share", MallUi.PRIMARY); share.setPadding(dp(13), dp(13), dp(13), dp(13)); share.setContentDescription("分享商品"); pageBar.addView(share, new LinearLayout.LayoutParams(dp(48), dp(48))); share.setOnClickListener(v -> shareProduct(p));
        pageRoot.addView(pageBar);
        pageScroll = new ScrollView(a); pageScroll.setVerticalScrollBarEnabled(false); pageScroll.setFillViewport(true);
        LinearLayout page = col(); page.setPadding(dp(16), dp(8), dp(16), dp(16)); pageScroll.addView(page);
        pageRoot.addView(pageScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        a.mallShow(pageRoot); return page;
    }

    private void footerShortcut(LinearLayout bar, String icon, String label, Runnable action) {
        LinearLayout l = col(); l.setGravity(Gravity.CENTER);
        l.addView(MallUi.icon(a, icon, MallUi.SECONDARY), new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView t = text(label, 10, MallUi.SECONDARY); t.setGravity(Gravity.CENTER); l.addView(t);
        bar.addView(l, new LinearLayout.LayoutParams(dp(52), dp(48))); l.setContentDescription(label);
        l.setOnClickListener(v -> action.run()); MallUi.touch(l, 10);
    }

    private void shop(int id) { a.mallShop(id); }

    private void shareProduct(JSONObject product) {
        String link = "https://shop.example/chat/product-share.php?id=" + product.optInt("id");
        String shop = product.optJSONObject("shop") == null ? "SPX 好物商城" : str(product.optJSONObject("shop"), "name");
        String cny = str(product, "cny_price");
        // Without a CNY price, the text falls back to the SPX001 list price.
        String price = cny.isEmpty() ? "历史 SPX001 标价 " + MallMoney.show(str(product, "spx_price")) + " SPX001" : "¥" + MallMoney.show(cny);
        String text = str(product, "name") + "\n" + price + " · " + shop + "\n" + link;
        // Item index 0 shares in-app, 1 copies the link, and anything else opens the system
        // chooser.
        new AlertDialog.Builder(a).setTitle("分享商品").setItems(new String[]{"发送给 SPX 好友 / 群聊", "复制商品链接", "分享到其他应用"}, (d, w) -> {
            if (w == 0) a.mallShareProduct(product);
            else if (w == 1) copy(link);
            else {
                Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, str(product, "name")); i.putExtra(Intent.EXTRA_TEXT, text);
                // Devices with no app that accepts text/plain get a toast instead of a crash.
                try { a.startActivity(Intent.createChooser(i, "分享商品")); } catch (ActivityNotFoundException e) { toast("当前设备暂不支持分享"); }
            }
        }).show();
    }

    /**
     * Bottom sheet for choosing a variant and quantity; OK writes the choice into b and then runs
     * onDone, and cancelling leaves b unchanged.
     */
    private void skuSheet(Buy b, Runnable onDone) {
        final Dialog d = new Dialog(a, android.R.style.Theme_Translucent_NoTitleBar);
        LinearLayout s = col(); s.setPadding(dp(16), dp(10), dp(16), dp(20));
        final GradientDrawable sheetBg = new GradientDrawable(); sheetBg.setColor(Color.WHITE);
        float sheetRadius = dp(22);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        sheetBg.setCornerRadii(new float[]{sheetRadius, sheetRadius, sheetRadius, sheetRadius, 0, 0, 0, 0});
        s.setBackground(sheetBg);
        LinearLayout top = row(); top.setGravity(Gravity.CENTER); top.addView(text("━", 18, MallUi.LINE)); s.addView(top);
        JSONArray vars = b.product.optJSONArray("variants");
        if (vars == null || vars.length() == 0) { vars = new JSONArray(); if (b.sku != null) vars.put(b.sku); }
        final JSONArray variants = vars;
        // A preselected sku is kept only while it has stock > 0; otherwise the sheet opens with
        // nothing selected.
        final JSONObject[] selected = {b.sku != null && b.sku.optInt("stock") > 0 ? b.sku : null};
        final Map<String, String> chosen = new LinkedHashMap<>();
        // Builds one chip group per attribute key, with keys and values kept in the order they
        // first appear across variants; duplicate values collapse in the set.
        final Map<String, LinkedHashSet<String>> options = new LinkedHashMap<>();
        for(int i=0;i<variants.length();i++){
            JSONObject v=variants.optJSONObject(i); if(v==null)continue; JSONObject attrs=v.optJSONObject("attributes"); if(attrs==null)continue;
            for(Iterator<String>it=attrs.keys();it.hasNext();){String k=it.next();if(!options.containsKey(k))options.put(k,new LinkedHashSet<>());options.get(k).add(attrs.optString(k));}
        }
        LinearLayout head=row(); head.setGravity(Gravity.TOP); final ImageView img=new ImageView(a); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(MallUi.surface(a, Color.rgb(238,243,255),14,false)); img.setClipToOutline(true); MallImages.bind(img,str(b.product,"image_url"),false);
        head.addView(img,new LinearLayout.LayoutParams(dp(94),dp(94))); LinearLayout info=col(); info.setPadding(dp(12),0,0,0);
        final TextView price=text("",22,MallUi.PRIMARY); price.setTypeface(null,Typeface.BOLD); info.addView(price); final TextView stockLabel=text("",12,MallUi.SECONDARY); stockLabel.setPadding(0,dp(6),0,0); info.addView(stockLabel);
        final TextView hint=text("请选择商品规格",12,MallUi.SECONDARY); hint.setPadding(0,dp(6),0,0); info.addView(hint); final String[] imageUrl={""}; head.addView(info,new LinearLayout.LayoutParams(0,-2,1)); s.addView(head);
        // The option list is capped at 240dp or a quarter of the screen height, whichever is
        // smaller; on a 2000px-tall screen that is at most 500px.
        final int[] qty={Math.max(1,b.quantity)}; final LinearLayout optionList=col(); optionList.setPadding(0,dp(14),0,0); final ScrollView skuScroll=new ScrollView(a); skuScroll.addView(optionList); s.addView(skuScroll,new LinearLayout.LayoutParams(-1,Math.min(dp(240),a.getResources().getDisplayMetrics().heightPixels/4)));
        // Holder so the chip listeners built below can call the matcher, which is only assigned
        // after them.
        final Runnable[] refreshHolder=new Runnable[1];
        for(Map.Entry<String,LinkedHashSet<String>>entry:options.entrySet()){
            optionList.addView(text(entry.getKey(),13,MallUi.SECONDARY)); GridLayout g=new GridLayout(a); g.setColumnCount(3);
            for(String value:entry.getValue()){
                TextView chip=text(value,13,MallUi.INK); chip.setGravity(Gravity.CENTER); chip.setPadding(dp(6),dp(10),dp(6),dp(10));
                chip.setSingleLine(true); chip.setEllipsize(TextUtils.TruncateAt.END);
                chip.setBackground(MallUi.surface(a,Color.rgb(246,248,252),12,true));
                // Clearing the selection forces the matcher to pick again from the updated
                // choices; if no in-stock variant matches, nothing stays selected.
                String key=entry.getKey(); chip.setOnClickListener(v->{chosen.put(key,value);selected[0]=null;refreshHolder[0].run();});
                GridLayout.LayoutParams lp=new GridLayout.LayoutParams(); lp.width=0; lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f); lp.setMargins(dp(3),dp(6),dp(3),dp(6)); g.addView(chip,lp); chip.setTag("chip:"+key+"="+value);
            }
            optionList.addView(g);
        }
        // Without attributes, every variant gets its own chip, keyed by its id in the tag.
        if(options.isEmpty()){
            // Two columns instead of three once any name is longer than 8 characters, e.g. a
            // 10-character name.
            optionList.addView(text("规格",13,MallUi.SECONDARY)); int longest=0; for(int i=0;i<variants.length();i++){JSONObject v=variants.optJSONObject(i); if(v!=null)longest=Math.max(longest,str(v,"name").length());} GridLayout g=new GridLayout(a); g.setColumnCount(longest>8?2:3);
            for(int i=0;i<variants.length();i++){
                JSONObject v=variants.optJSONObject(i); if(v==null)continue; String text=str(v,"name"); if(text.isEmpty())text="标准规格";
                TextView chip=text(text,13,MallUi.INK); chip.setGravity(Gravity.CENTER); chip.setPadding(dp(6),dp(10),dp(6),dp(10));
                chip.setSingleLine(true); chip.setEllipsize(TextUtils.TruncateAt.END);
                chip.setBackground(MallUi.surface(a,Color.rgb(246,248,252),12,true)); chip.setTag("chip:default="+str(v,"id"));
                chip.setOnClickListener(x->{selected[0]=v; refreshHolder[0].run();});
                GridLayout.LayoutParams lp=new GridLayout.LayoutParams(); lp.width=0; lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f); lp.setMargins(dp(3),dp(6),dp(3),dp(6)); g.addView(chip,lp);
            }
            optionList.addView(g);
        }
        LinearLayout qtyRow=row(); qtyRow.setGravity(Gravity.CENTER_VERTICAL); qtyRow.setPadding(0,dp(12),0,0); qtyRow.addView(text("数量",13,MallUi.SECONDARY),new LinearLayout.LayoutParams(0,-2,1));
        TextView minus=text("−",20,MallUi.INK),value=text(""+qty[0],16,MallUi.INK),plus=text("＋",18,MallUi.INK);
        for(TextView t:new TextView[]{minus,value,plus}){t.setGravity(Gravity.CENTER);t.setBackground(MallUi.surface(a,Color.rgb(246,248,252),10,true));qtyRow.addView(t,new LinearLayout.LayoutParams(dp(44),dp(38)));}
        s.addView(qtyRow);
        final TextView ok=new TextView(a); ok.setText("确定"); ok.setGravity(Gravity.CENTER); ok.setPadding(dp(12),dp(14),dp(12),dp(14)); ok.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); ok.setTextColor(Color.WHITE); ok.setBackground(MallUi.primaryButton(a)); MallUi.touch(ok,14);
        LinearLayout.LayoutParams okLp=new LinearLayout.LayoutParams(-1,-2); okLp.setMargins(0,dp(14),0,dp(2)); s.addView(ok,okLp);
        // Redraws the sheet from the current state. The price is cny_price times the quantity when
        // present, otherwise price in SPX001. Chips are highlighted by comparing their tags with
        // the chosen pairs or the selected id.
        final Runnable refresh=()->{JSONObject sku=selected[0];String nextImage=sku==null?"":str(sku,"image_url");if(nextImage.isEmpty())nextImage=str(b.product,"image_url");if(!nextImage.equals(imageUrl[0])){imageUrl[0]=nextImage;MallImages.bind(img,nextImage,false);}String cny=sku==null?"":str(sku,"cny_price");price.setText(sku==null?"请选择规格":(cny.isEmpty()?MallMoney.total(str(sku,"price"),qty[0])+" SPX001":"¥"+MallMoney.total(cny,qty[0])));stockLabel.setText(sku==null?"":"库存 "+sku.optInt("stock")+" 件");StringBuilder sb=new StringBuilder();for(Map.Entry<String,String>e:chosen.entrySet()){if(sb.length()>0)sb.append(" · ");sb.append(e.getValue());}if(sb.length()==0&&selected[0]!=null&&!str(selected[0],"name").isEmpty())sb.append(str(selected[0],"name"));hint.setText(sb.length()==0?"请选择商品规格":sb.toString());for(int c=0;c<optionList.getChildCount();c++){View vv=optionList.getChildAt(c);if(vv instanceof GridLayout){GridLayout gl=(GridLayout)vv;for(int k=0;k<gl.getChildCount();k++){TextView tv=(TextView)gl.getChildAt(k);String tag=String.valueOf(tv.getTag());boolean on=false;for(Map.Entry<String,String>cc:chosen.entrySet())if(tag.equals("chip:"+cc.getKey()+"="+cc.getValue()))on=true;if(!on&&tag.startsWith("chip:default=")&&selected[0]!=null&&tag.equals("chip:default="+str(selected[0],"id")))on=true;if(on){tv.setBackground(MallUi.surface(a,MallUi.PRIMARY,12,false));tv.setTextColor(Color.WHITE);}else{tv.setBackground(MallUi.surface(a,Color.rgb(246,248,252),12,true));tv.setTextColor(MallUi.INK);}}}}value.setText(""+qty[0]);ok.setText(selected[0]!=null?"确定":"请选择规格");};
        // picks the first in-stock variant matching the chosen attributes, then redraws the sheet
        refreshHolder[0]=()->{
            if(options.isEmpty()){
                // Fallback mode keeps an explicit chip pick and only auto-selects the first
                // in-stock variant when none is selected.
                if(selected[0]==null){
                    for(int i=0;i<variants.length();i++){
                        JSONObject v=variants.optJSONObject(i);
                        if(v!=null&&v.optInt("stock")>0){selected[0]=v;break;}
                    }
                }
                refresh.run(); return;
            }
            boolean matched=false;
            for(int i=0;i<variants.length()&&!matched;i++){
                JSONObject v=variants.optJSONObject(i); if(v==null)continue;
                JSONObject attrs=v.optJSONObject("attributes"); boolean all=true;
                for(Map.Entry<String,String>e:chosen.entrySet()){
                    if(attrs==null||!e.getValue().equals(attrs.optString(e.getKey()))){all=false;break;}
                }
                if(all&&v.optInt("stock")>0){selected[0]=v;matched=true;}
            }
            refresh.run();
        };
        // The quantity stays between 1 and 99 and cannot exceed stock, with stock counted as at
        // least 1; before a variant is picked, only the 99 cap applies.
        minus.setOnClickListener(x->{if(qty[0]>1){qty[0]--;refreshHolder[0].run();}});plus.setOnClickListener(x->{int limit=selected[0]==null?99:Math.max(1,selected[0].optInt("stock")); if(qty[0]<Math.min(99,limit)){qty[0]++;refreshHolder[0].run();}else toast("库存不足");});
        // The quote is cleared because it belonged to the previous sku and quantity. The dialog is
        // dismissed before onDone runs, and any error thrown by onDone is shown as a toast instead
        // of propagating.
        ok.setOnClickListener(x->{Log.d("SPXMall","sku confirm clicked selected="+(selected[0]==null?"null":str(selected[0],"id")));JSONObject sku=selected[0];if(sku==null){toast("请选择商品规格");return;}b.sku=sku;b.quantity=qty[0];b.quote=null;d.dismiss();try{onDone.run();}catch(Throwable err){toast("打开结算失败："+err.getMessage());}});
        // First run, so the sheet opens with an auto-selected variant and correct labels.
        refreshHolder[0].run();
        d.setContentView(s,new ViewGroup.LayoutParams(-1,-2)); d.setCanceledOnTouchOutside(true); d.show();
        // Pins the dialog to the bottom at full width with a transparent window, so only the
        // rounded sheet shows.
        Window w=d.getWindow(); if(w!=null){w.setGravity(Gravity.BOTTOM); w.setLayout(-1,-2); w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); w.getAttributes().windowAnimations=android.R.style.Animation_Dialog;}
    }

    /**
     * Any earlier quote is dropped so the checkout page starts without a stale one.
     */
    private void checkout(Buy b){b.quote=null;show(()->checkoutPage(b));}

}
