package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.LruCache;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(3);
    /**
     * LruCache counts entries here because sizeOf is not overridden, so at most 16 bitmaps are
     * kept, whatever their size.
     */
    private final LruCache<String,Bitmap> covers = new LruCache<>(16);
    private boolean rentalsOpen;
    private RentalRoleFilter rentalRoleFilter = RentalRoleFilter.ALL;
    private String rentalSearch = "";
    private boolean rentalNotificationsOpen;
    private RentalStatusFilter rentalStatusFilter = RentalStatusFilter.ALL;
    private JSONArray accountItems;
    private int tab;
    private enum RentalRoleFilter { ALL("Все"), RENTER("Я арендую"), OWNER("У меня арендуют");
        final String label; RentalRoleFilter(String label){this.label=label;}}
    private enum RentalStatusFilter { ALL("Все заказы"), CURRENT("В работе"), HISTORY("История");
        final String label; RentalStatusFilter(String label){this.label=label;}
        boolean includes(JSONObject order){
            if(this == ALL) return true;
            Object value = order.opt("inHistory");
            // CURRENT and HISTORY keep only orders whose "inHistory" is a real Boolean; a missing
            // or non-Boolean value excludes the order, and CURRENT keeps the false ones.
            return value instanceof Boolean history && history == (this == HISTORY);
        }
    }
    private LinearLayout content;

    private LinearLayout profileGroup(String title){
        if(title!=null){
            TextView t=new TextView(this);t.setText(title);t.setTextSize(18);
            t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setTextColor(-15722464);
            t.setPadding(dp(4),dp(20),0,dp(10));content.addView(t);
        }
        LinearLayout g=column();g.setPadding(dp(16),dp(12),dp(16),dp(12));
        g.setBackground(surface(18,-1));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);
        p.bottomMargin=dp(12);content.addView(g,p);return g;
    }
    private void profileTile(LinearLayout row,String title,String subtitle,Runnable open,boolean margin){
        LinearLayout tile=column();tile.setPadding(dp(14),dp(16),dp(12),dp(16));
        tile.setBackground(pressable(surface(16,-1),538204159,16));
        tile.setMinimumHeight(dp(110));tile.setFocusable(true);
        tile.setContentDescription(title+". "+subtitle);tile.setOnClickListener(v->open.run());
        text(tile,title,16,-15722464,true);text(tile,subtitle,12,-10655628,false);
        // Zero width with weight 1 makes tiles in one row share its width equally.
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1);
        if(margin)p.setMarginStart(dp(10));row.addView(tile,p);
    }
    private void profileRow(LinearLayout group,String title,String body,Runnable open){
        LinearLayout row=new LinearLayout(this);row.setGravity(16);
        row.setMinimumHeight(dp(62));row.setPadding(0,dp(8),0,dp(8));
        row.setBackground(pressable(surface(10,0),538204159,10));
        row.setFocusable(true);row.setContentDescription(title+(body.isEmpty()?"":". "+body));
        row.setOnClickListener(v->open.run());
        LinearLayout text=column();row.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        text(text,title,15,-15722464,false);if(!body.isEmpty())text(text,body,12,-10655628,false);
        ImageView arrow=new ImageView(this);arrow.setImageResource(R.drawable.chevron_right);
        arrow.setColorFilter(-10655628);row.addView(arrow,new LinearLayout.LayoutParams(dp(20),dp(20)));
        group.addView(row,new LinearLayout.LayoutParams(-1,-2));
    }
    private void openMyStorefronts(){
        final String user=session;if(user==null)return;
        // The captured session feeds a check that stays true only while that same session is
        // active, so the workspace can tell a logout or account switch apart.
        storefrontWorkspace=new StorefrontWorkspace(this,user,network,()->user.equals(session));
        storefrontWorkspace.showPoint(accountProfile!=null&&accountProfile.optJSONObject("storefront")!=null?
                accountProfile.optJSONObject("storefront").optString("id",""):"");
    }

    void showPartnerServices(){
        final String user=session;if(user==null)return;
        businessWorkspace=new BusinessWorkspace(this,user,network,()->user.equals(session));
        try{businessWorkspace.show(new JSONObject().put("screen","partner").put("partnerRoot",true));}
        catch(Exception ignored){}
    }

    void showBusinessServices(String partnerId){
        final String user=session;if(user==null)return;
        businessWorkspace=new BusinessWorkspace(this,user,network,()->user.equals(session));
        businessWorkspace.show(partnerId);
    }

    /**
     * An empty body makes profileRow show the title alone and leave it out of the content
     * description.
     */
    private void profileLink(LinearLayout row,String title,Runnable open){profileRow(row,title,"",open);}

    private JSONObject accountProfile;
    private void showProfileAvatar(ImageView avatar){
        String url=profileValue("avatar_url"),owner=accountId;
        // Only the account's own avatar path or a Yandex avatar is loaded
        String ownPath="/api/users/"+owner+"/avatar";
        // After the exact own path, only nothing or a "?v=" with digits may follow, so
        // "/avatar?v=12" passes and "/avatar/x" or "/avatar?v=a" does not.
        boolean own=url.startsWith(ownPath)&&url.substring(ownPath.length()).matches("(?:\\?v=[0-9]+)?");
        if(!own&&!url.matches("https://avatars\\.yandex\\.net/get-yapic/[A-Za-z0-9_/-]+/islands-200"))return;
        // The "avatar:" prefix keeps these entries apart from other keys in the shared cache. A
        // cache hit skips the network entirely.
        String key="avatar:"+url;Bitmap cached=covers.get(key);
        if(cached!=null){avatar.setImageBitmap(cached);return;}
        photoNetwork.execute(()->{
            // Own avatars come as a site-relative path and get the host prefixed. No cookie is
            // sent, and sample size 1 decodes at full resolution.
            Bitmap bitmap=readAccountImage(own?"https://rental.example"+url:url,null,1);if(bitmap==null)return;
            covers.put(key,bitmap);
            runOnUiThread(()->{
                // Checked on the UI thread when the image arrives: the activity must still be
                // alive, the view attached, and the account the same as when the load started. A
                // discarded bitmap still stays in the cache.
                if(!isDestroyed()&&avatar.isAttachedToWindow()&&Objects.equals(accountId,owner))
                    avatar.setImageBitmap(bitmap);
            });
        });
    }

    Bitmap readAccountImage(String location,String cookie,int sampleSize){
        HttpURLConnection connection=null;
        try{
            connection=(HttpURLConnection)new URL(location).openConnection();
            // Redirects are not followed, so any 3xx answer ends in null at the status check
            // below.
            connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);if(cookie!=null)connection.setRequestProperty("Cookie",cookie);
            if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)return null;
            String type=connection.getContentType();
            if(type==null||!type.startsWith("image/"))return null;
            BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=sampleSize;
            try(InputStream input=connection.getInputStream()){
                return BitmapFactory.decodeStream(input,null,options);
            }
        }catch(IOException|RuntimeException ignored){
            return null;
        }finally{
            if(connection!=null)connection.disconnect();
        }
    }

    private String profileValue(String name){
        // A missing key or JSON null both give "", and other values are trimmed, so callers can
        // test with isEmpty or startsWith without null checks.
        return accountProfile==null||accountProfile.isNull(name)?"":accountProfile.optString(name,"").trim();
    }

    private void showMobileAdmin(){mobileAdminDialog=new MobileAdminDialog();mobileAdminDialog.show(null);}

    void openCustomerSupport(String item){
        String user=session;
        if(user==null)return;
        new MobileSupport(this,user,false,item,network,photoNetwork,()->user.equals(session)).show();
    }

    private MobileAdminDialog mobileAdminDialog;
    private void showAccountDetails(){
        String user=session;if(user==null)return;
        profileEditor=new ProfileEditor(this,user,network,()->user.equals(session),this::restoreSession);
        profileEditor.show(null);
    }

    private void openBrowser(Uri uri){
        new CustomTabsIntent.Builder().setShowTitle(true).setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(-1).build())
                .build().launchUrl(this,uri);
    }
    private ProfileEditor profileEditor;

    private boolean profileListingsOpen;
    private String editingListing;
    private boolean listingForm;
    private boolean listingBusy;
    private final ExecutorService network=Executors.newSingleThreadExecutor();
    private String session;
    private String accountId;
    private String chatKey;
    private int chatVersion;

    private void startPublication(){
        selected=null;pendingBooking=null;tab=3;chatKey=null;chatVersion++;
        // Without a session the request is only remembered. resumeAccountAction restarts
        // publication once the user has logged in.
        publishAfterLogin=session==null;if(publishAfterLogin){render();return;}
        if(editingListing!=null)resetListingForm();openListingForm();
    }

    private boolean publishAfterLogin;
    private JSONObject selected;
    private BusinessWorkspace businessWorkspace;
    private StorefrontWorkspace storefrontWorkspace;
    private JSONObject workspaceReturn;private String workspaceReturnUser;


    /**
     * A pending publication wins over a pending booking. The booking is cleared before its dialog
     * opens, so it is resumed at most once, and its "start" must be an ISO date for
     * LocalDate.parse.
     */
    private boolean resumeAccountAction(){
        if(publishAfterLogin){
            startPublication();
            return true;
        }
        if(pendingBooking==null)return false;
        JSONObject pending=pendingBooking;
        pendingBooking=null;
        loadAccountTab();
        new RentalDatesDialog(pending.optString("slug"),pending.optInt("minimum",1),
                LocalDate.parse(pending.optString("start")),pending.optInt("days",1)).show();
        return true;
    }

    void rememberWorkspaceReturn(JSONObject location){workspaceReturn=location;workspaceReturnUser=accountId;}
    private boolean resumeWorkspaceReturn(){
        JSONObject location=workspaceReturn;
        if(location==null)return false;
        workspaceReturn=null;
        // The return point is consumed even when it is refused. It is only honoured for the same
        // account that stored it in rememberWorkspaceReturn.
        if(session==null||!Objects.equals(accountId,workspaceReturnUser))return false;
        tab=3;rentalsOpen=false;rentalNotificationsOpen=false;profileListingsOpen=false;
        String user=session;storefrontWorkspace=new StorefrontWorkspace(this,user,network,()->user.equals(session));
        storefrontWorkspace.show(location);return true;
    }

    private void exitListingEditor(){
        // While a listing save is in progress, exit is ignored, so the form cannot close under it.
        if(listingBusy)return;listingForm=false;render();resumeWorkspaceReturn();
    }
    private JSONObject pendingBooking;

    void editStorefrontListing(String listingId){editListing(listingId);}
    void openStorefrontRentals(){rentalNotificationsOpen=false;openRentals(RentalRoleFilter.OWNER);}
    void openStorefrontMessages(){
        selected=null;listingForm=false;rentalsOpen=false;rentalNotificationsOpen=false;
        chatKey=null;chatVersion++;tab=2;loadAccountTab();
    }
    private void openRentals(){openRentals(RentalRoleFilter.ALL);}
    private void openRentals(RentalRoleFilter role){
        selected=null;tab=3;rentalRoleFilter=role;rentalStatusFilter=RentalStatusFilter.ALL;rentalSearch="";
        rentalsOpen=true;loadAccountTab();
    }
    private void closeRentals(){
        rentalsOpen=false;rentalNotificationsOpen=false;if(resumeWorkspaceReturn())return;
        if(session!=null)loadAccountTab();else render();
    }
    private void showRentalNotifications(){
        action(content,"Обновить",this::loadAccountTab);
        if(accountItems==null||accountItems.length()==0){
            text(content,"Уведомлений об аренде пока нет.",16,-10655628,false);return;
        }
        // Times are shown in Moscow time with Russian month names, so a created_at of 09:30 UTC
        // reads as "… , 12:30 МСК".
        DateTimeFormatter when=DateTimeFormatter.ofPattern("d MMMM, HH:mm",
                new Locale("ru","RU")).withZone(ZoneId.of("Europe/Moscow"));
        for(int index=0;index<accountItems.length();index++){
            JSONObject item=accountItems.optJSONObject(index);if(item==null)continue;
            boolean unread=item.isNull("read_at");
            LinearLayout row=column();row.setBackground(surface(14,unread?-4936:-1));
            row.setPadding(dp(12),dp(8),dp(12),dp(8));
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.bottomMargin=dp(8);
            content.addView(row,p);String stamp="";
            // A missing or unparsable created_at leaves the stamp empty, and the row is still
            // shown.
            try{stamp=when.format(Instant.parse(item.optString("created_at")))+" МСК";}catch(DateTimeException ignored){}
            if(unread)stamp=stamp.isEmpty()?"Новое":"Новое · "+stamp;
            if(!stamp.isEmpty())text(row,stamp,13,unread?-11127808:-10655628,unread);
            text(row,item.optString("title"),18,-15722464,true);
            text(row,item.optString("body"),15,-15722464,false);
            String href=item.optString("href");
            String id=item.optString("id");
            // Only hrefs of the form /arendy/ plus 1 to 100 letters, digits or dashes get an open
            // button. Other notifications stay visible without one.
            if(!href.matches("/arendy/[A-Za-z0-9-]{1,100}"))continue;
            String itemSlug=href.substring("/arendy/".length());
            // The notification id goes along only for unread items with a 36-character
            // hex-and-dash id; otherwise null is passed.
            action(row,"Открыть заказ",()->loadAccountTab(itemSlug,unread&&id.matches("[0-9a-fA-F-]{36}")?id:null));
        }
    }

    private void showRentalOrders(){
        action(content,"Обновить",this::loadAccountTab);
        if(accountItems==null||accountItems.length()==0){
            text(content,"Аренд пока нет.",16,-10655628,false);return;
        }
        EditText search=new EditText(this);search.setSingleLine(true);search.setTextSize(15);
        search.setTextColor(-15722464);search.setHintTextColor(-10655628);search.setHint("Название или номер заказа");
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(6);search.setPadding(dp(12),0,dp(12),0);
        search.setBackground(fieldBackground());search.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(120)});search.setText(rentalSearch);
        content.addView(search,new LinearLayout.LayoutParams(-1,dp(48)));
        LinearLayout filters=new LinearLayout(this);content.addView(filters);
        JSONObject state=accountItems.optJSONObject(0);
        // The status filter is offered only when the first order carries a Boolean "inHistory".
        // Otherwise it is reset to ALL so that a hidden filter cannot exclude every order.
        if(state!=null&&state.opt("inHistory")instanceof Boolean)
            action(content,"Статус · "+rentalStatusFilter.label+" ▾",this::chooseRentalStatus);
        else rentalStatusFilter=RentalStatusFilter.ALL;
        LinearLayout results=column();content.addView(results);
        RentalRoleFilter[] choices=RentalRoleFilter.values();
        for(RentalRoleFilter choice:choices){
            Button filter=action(filters,choice.label,()->{
                rentalRoleFilter=choice;
                // This relies on the filters row holding exactly these buttons in values() order,
                // so child index matches enum index.
                for(int index=0;index<choices.length;index++)
                    applyRentalRoleStyle((Button)filters.getChildAt(index),choices[index]);
                renderFilteredRentals(results);
            });
            filter.setMinWidth(0);filter.setMinimumWidth(0);filter.setTextSize(13);
            filter.setPadding(dp(4),dp(4),dp(4),dp(4));
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);
            p.topMargin=p.bottomMargin=dp(8);if(choice!=RentalRoleFilter.ALL)p.setMarginStart(dp(6));
            filter.setLayoutParams(p);applyRentalRoleStyle(filter,choice);
        }
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            // Each keystroke rebuilds only the results column, so the search field itself is not
            // recreated and keeps its text and focus.
            public void onTextChanged(CharSequence s,int a,int b,int c){rentalSearch=s.toString();renderFilteredRentals(results);}
            public void afterTextChanged(Editable s){}});
        renderFilteredRentals(results);
    }

    private void chooseRentalStatus(){
        RentalStatusFilter[] choices=RentalStatusFilter.values();String[] labels=new String[choices.length];
        for(int index=0;index<choices.length;index++)labels[index]=choices[index].label;
        // The checked item is the ordinal, which matches because labels were filled in values()
        // order.
        new AlertDialog.Builder(this).setTitle("Статус заказа").setSingleChoiceItems(labels,rentalStatusFilter.ordinal(),
                (dialog,index)->{rentalStatusFilter=choices[index];dialog.dismiss();render();})
                .setNegativeButton("Закрыть",null).show();
    }

    private void applyRentalRoleStyle(Button filter,RentalRoleFilter choice){
        boolean selectedFilter=rentalRoleFilter==choice;filter.setSelected(selectedFilter);
        styleAction(filter,selectedFilter?-1:-16173914,selectedFilter?-15443969:-1511425,
                selectedFilter?822083583:538204159);
    }

    private void renderFilteredRentals(LinearLayout results){
        results.removeAllViews();
        // The search is case-insensitive and treats ё as е, so "Ёлка" matches "елка".
        String search=rentalSearch.trim().toLowerCase(Locale.ROOT).replace('ё','е');
        // A leading "№" is dropped for number matching, so "№ 123" searches the number "123".
        String number=search.startsWith("№")?search.substring(1).trim():search;
        // ALL shows both sections, renter orders first, then owner orders.
        if(rentalRoleFilter!=RentalRoleFilter.OWNER)
            showRentalOrdersForRole(results,"renter",RentalRoleFilter.RENTER.label,search,number);
        if(rentalRoleFilter!=RentalRoleFilter.RENTER)
            showRentalOrdersForRole(results,"owner",RentalRoleFilter.OWNER.label,search,number);
        if(results.getChildCount()==0)
            text(results,search.isEmpty()?"В этом разделе пока нет аренд.":"По этому запросу ничего не найдено.",
                    16,-10655628,false);
    }

}
