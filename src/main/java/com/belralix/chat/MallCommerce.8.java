package com.belralix.chat;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the merchant's create and edit product page. Every callback from a page checks the epoch
 * it was built under, so replies that arrive after the page changes are dropped.
 */
final class MallCommerce{
private final MainActivity activity;
private Runnable productCapture;
private Runnable productDiscard;
private Consumer<String> videoState;
private Consumer<Uri> videoPick;
private MallProductDraft productDraft;
private LinearLayout pageRoot;
private ScrollView pageScroll;
/**
 * Each form copies this value when it is built. A detach listener or a reply only acts while the
 * two still match.
 */
private long pageEpoch;
private boolean imageUploading;
/**
 * Set to the last draft payload the server accepted. productDiscard restores the item from it.
 */
private String productBaseline="";
private String productSaved="";
/**
 * Bound to the main looper, so the periodic local save runs on the UI thread that owns the fields.
 */
private final Handler formHandler=new Handler(Looper.getMainLooper());
// Saves the open product form locally every second while a form capture is registered.
private final Runnable scanProduct=new Runnable(){@Override public void run(){if(productCapture==null)return;saveProductLocal();formHandler.postDelayed(this,1000);}};
/**
 * Builds the form for a new item or, when editing, for an existing one. On edit, the product type
 * is fixed and initial stock cannot be changed.
 */
private void productForm(JSONObject item,boolean editing){
 LinearLayout root=page(editing?"编辑商品":"发布商品");
 MallSession s=new MallSession(activity);
 MallProductDraft draft=productDraft=new MallProductDraft(activity,s.server,s.userId,item);
 // Later checks compare against this copy, not the live field.
 long epoch=pageEpoch;
 LinearLayout tabs=row();
 tabs.setPadding(0,dp(2),0,dp(10));
 TextView[] tabButtons=new TextView[3];
 String[] tabLabels={"商品资料","价格库存","补充资料"};
 for(int i=0;i<3;i++){
  TextView tab=text((i+1)+"  "+tabLabels[i],12,MallUi.SECONDARY);tab.setGravity(Gravity.CENTER);tab.setBackground(MallUi.surface(activity,-1,10,true));
  LinearLayout.LayoutParams tabLp=new LinearLayout.LayoutParams(0,dp(44),1);tabLp.setMargins(i==0?0:dp(4),0,0,0);tabs.addView(tab,tabLp);tabButtons[i]=tab;
 }
 root.addView(tabs);
 TextView progress=text("资料、图片、价格与规格可直接修改，保存后立即生效。",12,MallUi.SECONDARY);progress.setPadding(0,0,0,dp(8));root.addView(progress);
 Map<String,EditText> ed=new LinkedHashMap<>();
  // keys and lab are paired by index. The loop below also picks the card by index (0–1 basic, 2–3
  // price, 4–8 content, rest delivery), so reordering either array moves fields between cards.
  String[] keys={"name","description","cny_price","stock","parameters","detail_text","delivery_note","service_terms","video_url","shipping_fee","delivery_days","service_valid_days"},lab={"商品名称 *","商品简介 *","商品价格（CNY） *","首次发布库存 *","商品参数（每行 参数：值）","详细介绍","交付 / 使用说明","售后与服务条款","商品视频地址（选填）","实物运费（SPX001 / 单，0 为包邮）","实物发货 / 数字交付天数（0—90）","到店服务有效天数（1—365）"};
 // One-element arrays let the dialog and capture lambdas change the value.
 String[] product_type={item.optString("product_type","physical")};
 TextView type=action(root,"商品类型："+typeName(product_type[0]),()->{},false);
 // Replaced further down by a listener that also reapplies the type rules. Both are attached only
 // for new items.
 if(!editing)type.setOnClickListener(v->new AlertDialog.Builder(activity).setTitle("商品类型").setItems(new String[]{"实物快递","数字商品","到店服务"},(x,i)->{product_type[0]=new String[]{"physical","digital","local"}[i];type.setText("商品类型："+typeName(product_type[0]));}).show());
 String[] category={item.optString("category","其他")};
 TextView cat=action(root,"类目："+category[0],()->{},false);
 cat.setOnClickListener(v->new AlertDialog.Builder(activity).setItems(new String[]{"服饰","数码","家居","食品","本地服务","数字商品","其他"},(x,i)->{category[0]=new String[]{"服饰","数码","家居","食品","本地服务","数字商品","其他"}[i];cat.setText("类目："+category[0]);}).show());
 LinearLayout basic=card(root),price=card(root),content=card(root),delivery=card(root);basic.addView(title("商品基本资料"));price.addView(title("价格与库存"));price.addView(text("添加多种规格后，将使用各规格的价格和库存，无需重复填写标准价格。",12,MallUi.SECONDARY));content.addView(title("图文与服务说明"));delivery.addView(title("发货与使用时间"));
 String[] video={str(item,"video_url")};
 // Empty values get defaults: stock "0", shipping "0", 3 delivery days, 30 service days.
 // Description and indices 4–7 are multi-line. video_url gets no field because it is held in
 // video[0].
 for(int i=0;i<keys.length;i++){if(keys[i].equals("video_url"))continue;String value=str(item,keys[i]);if(value.isEmpty()){value=!keys[i].equals("shipping_fee")&&!keys[i].equals("stock")?value:"0";value=keys[i].equals("delivery_days")?"3":value;value=keys[i].equals("service_valid_days")?"30":value;}LinearLayout parent=i<2?basic:i<4?price:i<9?content:delivery;EditText e=field(parent,lab[i],value,keys[i].equals("description")||(i>=4&&i<=7));if(keys[i].equals("cny_price")||keys[i].equals("shipping_fee"))e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);if(keys[i].equals("stock")||keys[i].equals("delivery_days")||keys[i].equals("service_valid_days"))e.setInputType(InputType.TYPE_CLASS_NUMBER);if(keys[i].equals("stock")&&editing)e.setEnabled(false);ed.put(keys[i],e);}
 // Video upload is refused while an image upload runs. If the gallery cannot open, videoPick is
 // cleared so no stale callback is left.
 LinearLayout videoCard=card(root);videoCard.addView(title("商品视频（选填）"));videoCard.addView(text("从手机相册选择或直接拍摄，系统会自动转码成所有手机都能播放的格式。",12,MallUi.SECONDARY));TextView videoState=text(video[0].isEmpty()?"未上传视频":"已上传视频",12,MallUi.SECONDARY);videoCard.addView(videoState);action(videoCard,video[0].isEmpty()?"从手机上传视频":"更换视频",()->{},false).setOnClickListener(v->{if(imageUploading){toast("请等待当前图片上传完成");return;}this.videoState=videoState::setText;videoPick=uri->uploadProductVideo(uri,url->{video[0]=url;videoState.setText("已上传视频");changedProduct();},msg->videoState.setText(msg));if(!ChatGallery.open(activity,"video/*",23089)){videoPick=null;videoState.setText("无法打开相册，请启用相册权限后重试");}});if(!video[0].isEmpty())action(videoCard,"移除视频",()->{video[0]="";videoState.setText("未上传视频");changedProduct();},false);
 // Input is forced to upper case and capped at six characters. A picked group writes its
 // group_code into the same field.
 LinearLayout serviceGroup=card(root);serviceGroup.addView(title("商品咨询群 *"));serviceGroup.addView(text("先在聊天中创建商品群，选择你管理的群。买家可在商品详情加入咨询。",13,MallUi.SECONDARY));EditText serviceGroupCode=field(serviceGroup,"六位群号（可在群详情复制）",str(item,"consultation_group_code"),false);serviceGroupCode.setFilters(new InputFilter[]{new InputFilter.AllCaps(),new InputFilter.LengthFilter(6)});action(serviceGroup,"从我管理的群选择",()->get("merchant.groups",null,v->{if(!(v instanceof JSONArray groups)){toast("咨询群读取失败，请重试");return;}if(groups.length()==0){toast("暂无可管理的群，请检查群主或管理员身份，也可填写已有群号");return;}String[] names=new String[groups.length()];for(int i=0;i<groups.length();i++)names[i]=str(groups.optJSONObject(i),"name")+" · "+str(groups.optJSONObject(i),"group_code");new AlertDialog.Builder(activity).setTitle("选择商品咨询群").setItems(names,(dialog,index)->serviceGroupCode.setText(str(groups.optJSONObject(index),"group_code"))).show();}),false);
 // Hides each field together with the view just before it, which this assumes is its label.
 // Shipping shows only for physical, delivery days for physical or digital, and valid days and the
 // booking switch only for local.
 Switch reservation=new Switch(activity);reservation.setText("到店服务需提前预约");reservation.setChecked(item.optInt("appointment_required")==1);delivery.addView(reservation);Runnable typeRules=()->{boolean local=product_type[0].equals("local");for(String key:new String[]{"shipping_fee","delivery_days","service_valid_days"}){EditText e=ed.get(key);LinearLayout parent=(LinearLayout)e.getParent();int j=parent.indexOfChild(e);boolean show=key.equals("shipping_fee")?product_type[0].equals("physical"):key.equals("delivery_days")?!local:local;e.setVisibility(show?View.VISIBLE:View.GONE);parent.getChildAt(j-1).setVisibility(show?View.VISIBLE:View.GONE);}reservation.setVisibility(local?View.VISIBLE:View.GONE);};typeRules.run();if(!editing)type.setOnClickListener(v->new AlertDialog.Builder(activity).setTitle("商品类型").setItems(new String[]{"实物快递","数字商品","到店服务"},(x,i)->{product_type[0]=new String[]{"physical","digital","local"}[i];type.setText("商品类型："+typeName(product_type[0]));typeRules.run();}).show());
 ArrayList<String> images=strings(item.optJSONArray("images")),details=strings(item.optJSONArray("detail_images"));
 // Type and category move into the basic card; media, variant and detail sections are reordered below.
 LinearLayout mediaCard=card(root);mediaEditor(mediaCard,"商品主图 *（最多八张）",images,8,"merchant.media.upload");mediaEditor(content,"图文详情（最多二十张）",details,20,"merchant.media.upload");ArrayList<JSONObject> variants=new ArrayList<>();JSONArray old=item.optJSONArray("variants");if(old!=null)for(int i=0;i<old.length();i++){JSONObject variant=old.optJSONObject(i);if(variant!=null&&(!variant.has("enabled")||variant.optInt("enabled",1)!=0))variants.add(variant);}LinearLayout variantCard=col();variantCard.addView(text("可添加颜色、尺码、套餐等属性组合。修改名称保留原规格编号；删除的历史规格会停用保存。",12,MallUi.SECONDARY));LinearLayout list=col();variantCard.addView(list);Runnable[] refresh={null};refresh[0]=()->{price.setVisibility(variants.isEmpty()?View.VISIBLE:View.GONE);list.removeAllViews();for(int i=0;i<variants.size();i++){JSONObject variant=variants.get(i);LinearLayout itemCard=card(list);itemCard.addView(text(str(variant,"name")+" · ¥"+MallMoney.show(str(variant,"cny_price"))+" · 库存 "+variant.optInt("stock"),14,MallUi.INK));final int index=i;action(itemCard,"编辑规格",()->skuForm(variant,editing&&containsSku(old,str(variant,"id")),v->{variants.set(index,v);refresh[0].run();}),false);action(itemCard,"移除此规格",()->{variants.remove(index);refresh[0].run();},false);}};refresh[0].run();if(!editing||old!=null&&old.length()>0)action(variantCard,"＋ 添加规格组合",()->{if(variants.size()>=50)toast("最多 50 种规格");else skuForm(null,false,v->{variants.add(v);refresh[0].run();});},false);root.removeView(type);root.removeView(cat);basic.addView(type,1);basic.addView(cat,2);root.removeView(mediaCard);root.addView(mediaCard,2);root.removeView(content);root.removeView(delivery);LinearLayout variantSection=disclosure(root,"多规格商品","颜色、尺码或套餐 · 按需设置",variantCard,!variants.isEmpty());root.removeView(variantSection);root.addView(variantSection,root.indexOfChild(price)+1);LinearLayout detailCard=col();detailCard.addView(content);detailCard.addView(delivery);LinearLayout detailSection=disclosure(root,"详情与交付","图文说明、运费、交付时间及售后条款",detailCard,editing);TextView persistence=text("修改会自动保存在本机；发布前仍需确认。",12,MallUi.SECONDARY);persistence.setPadding(0,dp(8),0,dp(12));root.addView(persistence);productCapture=()->{JSONObject dto=new JSONObject();try{for(String k:keys)dto.put(k,k.equals("video_url")?video[0]:ed.get(k).getText().toString().trim());dto.put("product_type",product_type[0]);dto.put("consultation_group_code",serviceGroupCode.getText().toString().trim());dto.put("category",category[0]);dto.put("appointment_required",reservation.isChecked());JSONArray imageArray=new JSONArray();for(String u:images)imageArray.put(u);var detailArray=new JSONArray();for(String u:details)detailArray.put(u);var variantArray=new JSONArray();for(JSONObject v:variants)variantArray.put(v);dto.put("images",imageArray);dto.put("detail_images",detailArray);dto.put("variants",variantArray);draft.save(dto);}catch(Exception ignored){}};
 // Captures once right away, so a local draft exists before the first one-second tick.
 productSaved="";productCapture.run();
 // Keys are copied to a list before removal, because removing while iterating item.keys() would
 // fail. If the baseline does not parse, item is left unchanged.
 productDiscard=()->{try{JSONObject saved=new JSONObject(productBaseline);ArrayList<String> current=new ArrayList<>();for(var it=item.keys();it.hasNext();)current.add(it.next());for(String k:current)item.remove(k);for(var it=saved.keys();it.hasNext();){String k=it.next();item.put(k,saved.get(k));}}catch(Exception ignored){}};
 // Existing callbacks are removed before reposting, so only one save loop runs. On detach, saving
 // and stopping happen only if no newer page has taken over, so a stale form does not cancel the
 // new loop.
 TextWatcher change=new TextWatcher(){public void afterTextChanged(Editable text){}public void beforeTextChanged(CharSequence text,int start,int count,int after){}public void onTextChanged(CharSequence text,int start,int number,int before){changedProduct();}};for(EditText input:ed.values())input.addTextChangedListener(change);serviceGroupCode.addTextChangedListener(change);reservation.setOnCheckedChangeListener((b,v)->changedProduct());formHandler.removeCallbacks(scanProduct);formHandler.postDelayed(scanProduct,1000);root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){}public void onViewDetachedFromWindow(View v){if(pageEpoch==epoch){saveProductLocal();formHandler.removeCallbacks(scanProduct);}}});
 // A draft needs no validation. The baseline moves only when the server returns an object, so a
 // failed save keeps the older restore point.
 TextView save=action(root,"保存草稿",()->{if(!pageValid(s,epoch))return;toast("正在保存草稿");JSONObject dto=new JSONObject();try{for(String k:keys)dto.put(k,k.equals("video_url")?video[0]:ed.get(k).getText().toString().trim());dto.put("product_type",product_type[0]);dto.put("consultation_group_code",serviceGroupCode.getText().toString().trim());dto.put("category",category[0]);dto.put("appointment_required",reservation.isChecked());JSONArray imgs=new JSONArray();for(String u:images)imgs.put(u);var detailArr=new JSONArray();for(String u:details)detailArr.put(u);var variantArr=new JSONArray();for(JSONObject va:variants)variantArr.put(va);dto.put("images",imgs);dto.put("detail_images",detailArr);dto.put("variants",variantArr);post("merchant.draft.save",dto,r->{if(!pageValid(s,epoch))return;if(r instanceof JSONObject){productBaseline=dto.toString();toast("草稿已保存");}else toast("草稿保存失败，请换个时间再试");},error->{if(pageValid(s,epoch))toast("草稿保存失败，请换个时间再试");});}catch(Exception e){if(pageValid(s,epoch))toast("无法保存草稿");}},false);
 // Publishing checks, in order: name, description, and price when there are no variants; the group
 // code is either empty or six characters of 0-9A-Z; at least one main image; no image upload in
 // progress; delivery days for physical or digital, or valid days for local. Hidden fields are
 // still sent.
 TextView pub=action(root,editing?"保存修改":"预览并发布",()->{},true);pub.setOnClickListener(v->{if(!pageValid(s,epoch))return;if(ed.get("name").getText().toString().trim().isEmpty()||ed.get("description").getText().toString().trim().isEmpty()||variants.isEmpty()&&ed.get("cny_price").getText().toString().trim().isEmpty()){toast("请先补全必填内容");return;}String grp=serviceGroupCode.getText().toString().trim().toUpperCase(java.util.Locale.ROOT);if(!grp.isEmpty()&&!grp.matches("[0-9A-Z]{6}")){toast("商品咨询群号需为六位字母或数字，或留空");return;}if(images.isEmpty()){toast("商品主图至少需要一张");return;}if(imageUploading){toast("请等待图片上传完成后再发布");return;}if(product_type[0].equals("physical")&&ed.get("delivery_days").getText().toString().trim().isEmpty()){toast("请填写实物发货天数");return;}if(product_type[0].equals("digital")&&ed.get("delivery_days").getText().toString().trim().isEmpty()){toast("请填写数字交付天数");return;}if(product_type[0].equals("local")&&ed.get("service_valid_days").getText().toString().trim().isEmpty()){toast("请填写服务有效天数");return;}JSONObject dto=new JSONObject();try{for(String k:keys)dto.put(k,k.equals("video_url")?video[0]:ed.get(k).getText().toString().trim());dto.put("product_type",product_type[0]);dto.put("consultation_group_code",grp);dto.put("category",category[0]);dto.put("appointment_required",reservation.isChecked());JSONArray imgs=new JSONArray();for(String u:images)imgs.put(u);var detailArr=new JSONArray();for(String u:details)detailArr.put(u);var variantArr=new JSONArray();for(JSONObject va:variants)variantArr.put(va);dto.put("images",imgs);dto.put("detail_images",detailArr);dto.put("variants",variantArr);post("merchant.confirm",dto,r->{if(!pageValid(s,epoch))return;if(r instanceof JSONObject)toast(editing?"商品已更新":"商品已发布");else toast("发布失败，请稍后重试");},error->{if(pageValid(s,epoch))toast("发布失败，请稍后重试");});}catch(Exception ignored){toast("发布失败，请稍后重试");}});
 // Moves both buttons into a bar fixed below the scroll area, at widths 1:2. The active tab is the
 // last visible section whose top lies within 70dp below the scroll position. When variants hide
 // the price card, tab 2 follows the variant section. The first sync is posted so section tops are
 // read after layout.
 root.removeView(save);root.removeView(pub);LinearLayout bottom=row();bottom.setPadding(dp(16),dp(10),dp(16),dp(14));bottom.setBackgroundColor(-1);LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,dp(48),1);sp.setMargins(0,0,dp(10),0);bottom.addView(save,sp);bottom.addView(pub,new LinearLayout.LayoutParams(0,dp(48),2));pageRoot.addView(bottom,new LinearLayout.LayoutParams(-1,-2));ScrollView content_area=pageScroll;View[] sections={mediaCard,price,detailSection};Runnable syncTabs=()->{if(!pageValid(s,epoch))return;int active=0;for(int i=0;i<sections.length;i++){View section=i==1&&price.getVisibility()!=View.VISIBLE?variantSection:sections[i];if(section.getVisibility()==View.VISIBLE&&content_area.getScrollY()+dp(70)>=section.getTop())active=i;}for(int i=0;i<tabButtons.length;i++){tabButtons[i].setTextColor(i==active?MallUi.PRIMARY:MallUi.SECONDARY);tabButtons[i].setBackground(MallUi.surface(activity,i==active?MallUi.TINT:-1,10,true));}};for(int i=0;i<3;i++){final int step=i;tabButtons[i].setOnClickListener(v->{View target=step!=1||price.getVisibility()==View.VISIBLE?sections[step]:variantSection;content_area.smoothScrollTo(0,Math.max(0,target.getTop()-dp(12)));});}content_area.setOnScrollChangeListener((v,x,y,oldX,oldY)->syncTabs.run());content_area.post(syncTabs);
}
}
