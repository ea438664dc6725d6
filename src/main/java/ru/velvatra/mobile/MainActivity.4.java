package ru.velvatra.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final String[] tabs={"Поиск","Избранное","Сообщения","Профиль"};
    private int tab;
    /**
     * loading starts as true, so the first render treats results as still pending.
     */
    private boolean loading=true,listingForm,listingBusy,jumpToResults,profileListingsOpen,rentalsOpen,rentalNotificationsOpen,signingIn,publishAfterLogin;
    private String session,accountName,loginError,chatKey;
    private int chatVersion;
    private Set<String> favorites; private boolean favoritesLoading,favoritesFailed; private Button profileTabButton; private TextView profileNoticeBadge,noticeBadge,adminNoticeSummary;
    private ImageButton noticeBell; private int unreadRentalNotices; private Button rentalNoticeButton; private LinearLayout content; private ScrollView scroller; private FrameLayout appFrame; private View baseLayer,resultsHeading;
    private LinearLayout listingPhotoControls,publicGallery; private NoticeSnapshot noticeSnapshot; private JSONObject pendingBooking,selected;
    /**
     * Page bells are held weakly so that a closed page's views are not kept alive by this list.
     */
    private final ArrayList<NativePage> nativePages=new ArrayList<>(); private final ArrayList<WeakReference<FrameLayout>> pageNoticeBells=new ArrayList<>();
    /**
     * Removes the page before choosing the new top, so the page being closed is never the one made
     * visible again. The base layer comes back only when no native page is left, and the revealed
     * page asks for insets again.
     */
    void unmountPage(NativePage page){appFrame.removeView(page.root);nativePages.remove(page);if(!nativePages.isEmpty()){NativePage top=nativePages.get(nativePages.size()-1);top.root.setVisibility(View.VISIBLE);top.root.requestApplyInsets();}else if(baseLayer!=null)baseLayer.setVisibility(View.VISIBLE);} 
    /**
     * Iterates over a copy so the loop stays valid if close() removes the page from nativePages.
     */
    private void closeNativePages(){for(NativePage page:new ArrayList<>(nativePages))page.close();pruneActPhotoAccess();}
    /**
     * Rebuilds the whole view tree. The cached views are cleared first so that
     * updateRentalNoticeBadges never writes to views from the previous tree; they are set again
     * only if the new screen creates them. The insets listener returns the insets it was given, so
     * child views still receive them.
     */
    private void render(){ if(session==null&&!signingIn)closeNativePages();rentalNoticeButton=null; adminNoticeSummary=null;clearCatalogBanner(); LinearLayout root=column(); root.setBackgroundColor(0xfff4f7f8); root.setOnApplyWindowInsetsListener((v,insets)->{if(Build.VERSION.SDK_INT>=30){Insets s=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());v.setPadding(s.left,s.top,s.right,s.bottom);}else v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets;});
        LinearLayout h=new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL); h.setPadding(dp(16),dp(8),dp(16),dp(8)); h.setBackgroundColor(0xffffffff);
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.header_wordmark); logo.setScaleType(ImageView.ScaleType.FIT_START); logo.setContentDescription("VELVATRA"); h.addView(logo,new LinearLayout.LayoutParams(0,dp(32),1)); TextView support=new TextView(this); support.setText("Поддержка"); support.setContentDescription("Поддержка Впрокат"); support.setTextSize(14); support.setTextColor(0xff5d6874); support.setPadding(dp(8),dp(12),0,dp(12)); support.setFocusable(true); support.setOnClickListener(v->{if(session!=null)openCustomerSupport(null); else new AlertDialog.Builder(this).setTitle("Поддержка Впрокат").setMessage("Войдите в профиль, чтобы написать команде поддержки прямо в приложении.").setPositiveButton("Войти",(d,w)->{tab=3; render();}).setNegativeButton("Закрыть",null).show();}); FrameLayout bell=new FrameLayout(this); noticeBell=new ImageButton(this); noticeBell.setImageResource(R.drawable.notice_bell); noticeBell.setColorFilter(0xff101820); noticeBell.setBackgroundColor(0); noticeBell.setContentDescription("Уведомления"); noticeBell.setOnClickListener(v->openNotificationCenter()); bell.addView(noticeBell,new FrameLayout.LayoutParams(-1,-1)); noticeBadge=new TextView(this); noticeBadge.setTextColor(0xffffffff); noticeBadge.setTextSize(10); noticeBadge.setGravity(Gravity.CENTER); noticeBadge.setBackground(surface(10,0xffa21d2d)); noticeBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); FrameLayout.LayoutParams notBadge=new FrameLayout.LayoutParams(dp(19),dp(19),Gravity.TOP|Gravity.END); notBadge.topMargin=dp(3); bell.addView(noticeBadge,notBadge); h.addView(bell,new LinearLayout.LayoutParams(dp(48),dp(48))); h.addView(support); root.addView(h);
        // These references are reset before the screen builders run, so they can only point into
        // the tree being built now.
        scroller=new ScrollView(this); scroller.setFillViewport(true); root.addView(scroller,new LinearLayout.LayoutParams(-1,0,1)); content=column(); content.setPadding(dp(12),dp(8),dp(12),dp(16)); scroller.addView(content); resultsHeading=null;listingPhotoControls=null;publicGallery=null;
        // Screen priority is listing form (only with a session), then chat, then the selected
        // listing, then the tab. On the favourites tab the empty check comes before the loading
        // check, so an empty set shows the hint even while a load is running.
        if(listingForm&&session!=null)showListingForm(); else if(chatKey!=null)showChat(); else if(selected!=null)showListing(); else if(tab==0)showSearch(); else if(tab==1){ text(content,"Избранное",28,0xff101820,true); if(favorites.isEmpty())text(content,"Сохраните оборудование из карточки объявления.",16,0xff101820,false); else if(favoritesLoading)text(content,"Загружаем избранное…",16,0xff101820,false); else if(favoritesFailed){text(content,"Не удалось загрузить избранное.",16,0xff101820,false);action(content,"Повторить",this::loadFavorites);} else showCatalog(true); } else{ text(content,rentalNotificationsOpen?"Уведомления об аренде":rentalsOpen?"Мои аренды":profileListingsOpen&&tab==3?"Мои объявления":tabs[tab],28,0xff101820,true); if(signingIn)text(content,"Проверяем аккаунт…",16,0xff101820,false); else if(accountName==null){ if(loginError!=null)text(content,loginError,16,0xff101820,false); if(pendingBooking!=null)text(content,"Войдите, чтобы отправить заявку на выбранные даты.",15,0xff101820,false); else if(publishAfterLogin)text(content,"Войдите, чтобы разместить объявление.",15,0xff101820,false); if("ru.velvatra.mobile".endsWith(".qa"))action(content,"Войти через rental.example",true,()->beginLogin(null)); else{ action(content,"Войти через Яндекс ID",true,()->beginLogin("yandex")); action(content,"Войти через Сбер ID",()->beginLogin("sber")); text(content,"Вход на защищённой странице провайдера. После подтверждения вы вернётесь в приложение.",13,0xff5d6874,false);} } else showAccountTab(); }
        // names has five entries against four tabs; index 2 is the publish button, which has no
        // tab of its own.
        LinearLayout n=new LinearLayout(this); n.setPadding(dp(4),dp(4),dp(4),dp(4)); n.setBackgroundColor(0xffffffff); n.setElevation(dp(5)); String[] names={tabs[0],tabs[1],"Разместить",tabs[2],tabs[3]}; int[] icons={R.drawable.nav_search,R.drawable.nav_saved,R.drawable.nav_publish,R.drawable.nav_messages,R.drawable.nav_profile};
        // mappedTab: -1 is the publish button, the rest map onto the tabs array
        for(int i=0;i<5;i++){int mappedTab=i==2?-1:i>2?i-1:i; Button b=new Button(this,null,android.R.attr.borderlessButtonStyle); b.setAllCaps(false); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(0,dp(6),0,dp(5)); b.setGravity(Gravity.CENTER); b.setTextSize(10); b.setSingleLine(true); b.setText(names[i]); b.setTextColor(0xffffffff); b.setCompoundDrawablePadding(dp(2)); b.setCompoundDrawablesWithIntrinsicBounds(0,icons[i],0,0); boolean active=listingForm?mappedTab==-1:mappedTab==tab; b.setSelected(active); b.setTextColor(active?0xff1457ff:0xff5d6874); for(Drawable d:b.getCompoundDrawables()) if(d!=null)d.mutate().setTint(active?0xff1457ff:0xff5d6874); b.setBackground(pressable(surface(12,active?0xffe8efff:0),0x201457ff,12)); b.setOnClickListener(v->{ if(listingBusy&&listingForm)return; rentalsOpen=false;rentalNotificationsOpen=false; profileListingsOpen=false; if(mappedTab==-1){ startPublication(); return; } if(mappedTab!=3){pendingBooking=null;publishAfterLogin=false;} listingForm=false; chatKey=null; chatVersion++; tab=mappedTab; selected=null; if(tab==1&&!favorites.isEmpty())loadFavorites(); else if(tab>=2&&session!=null&&!signingIn)loadAccountTab(); else render(); if(tab==3)refreshRentalNoticeCount();}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(54),1); if(mappedTab==3){profileTabButton=b; FrameLayout holder=new FrameLayout(this); holder.addView(b,new FrameLayout.LayoutParams(-1,-1)); profileNoticeBadge=new TextView(this); profileNoticeBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); profileNoticeBadge.setGravity(Gravity.CENTER); profileNoticeBadge.setTextColor(0xffffffff); profileNoticeBadge.setTextSize(10); profileNoticeBadge.setTypeface(Typeface.DEFAULT,Typeface.BOLD); profileNoticeBadge.setIncludeFontPadding(false); profileNoticeBadge.setMinimumWidth(dp(17)); profileNoticeBadge.setPadding(dp(4),0,dp(4),0); profileNoticeBadge.setBackground(surface(10,0xffa21d2d)); profileNoticeBadge.setTranslationX(dp(16)); FrameLayout.LayoutParams bp=new FrameLayout.LayoutParams(-2,dp(17),Gravity.TOP|Gravity.CENTER_HORIZONTAL); bp.topMargin=dp(3); holder.addView(profileNoticeBadge,bp); n.addView(holder,lp);} else n.addView(b,lp);}
        // Badges are updated after the nav bar exists, because updateRentalNoticeBadges uses
        // profileNoticeBadge and profileTabButton without a null check. The scroll is posted so it
        // runs after layout has given the heading its position. jumpToResults stays set while
        // loading, so the render that follows the arrival of results scrolls again.
        updateRentalNoticeBadges(); root.addView(n); installBase(root); root.requestApplyInsets(); View heading=resultsHeading; if(heading!=null&&jumpToResults){ScrollView sv=scroller; sv.post(()->sv.scrollTo(0,Math.max(0,heading.getTop()-dp(8)))); if(!loading)jumpToResults=false;} }
    /**
     * Without a session the count is 0. A snapshot, when present, takes precedence over
     * unreadRentalNotices. Badge text is capped, so 150 shows as "99+" while the spoken
     * description keeps 150. Bells whose page views have been collected are dropped from the list.
     * The action button is restyled only when its colour state changes.
     */
    private void updateRentalNoticeBadges(){int count=session==null?0:(noticeSnapshot==null?unreadRentalNotices:noticeSnapshot.attention());boolean visible=count>0;String label=count>99?"99+":String.valueOf(count);String description=". Требуют внимания: "+count;for(Iterator<WeakReference<FrameLayout>>it=pageNoticeBells.iterator();it.hasNext();){FrameLayout b=it.next().get();if(b==null)it.remove();else styleNoticeBell(b,count);} if(noticeBadge!=null){noticeBadge.setText(label);noticeBadge.setVisibility(visible?View.VISIBLE:View.GONE);noticeBell.setContentDescription(visible?"Уведомления. Требуют внимания: "+count:"Уведомления");} if(adminNoticeSummary!=null)adminNoticeSummary.setText(noticeSnapshot==null?"Проверяем очереди…":!noticeSnapshot.paired?(noticeSnapshot.failed?"Не удалось проверить доступ":"Подключите административный доступ телефона"):((noticeSnapshot.canModerate?"На модерации: "+noticeSnapshot.moderation:"")+(noticeSnapshot.canModerate&&noticeSnapshot.canManage?" · ":"")+(noticeSnapshot.canManage?"Открытых обращений: "+noticeSnapshot.support:""))); profileNoticeBadge.setText(label); profileNoticeBadge.setVisibility(visible?View.VISIBLE:View.GONE); profileTabButton.setContentDescription(visible?"Профиль"+description:null); if(rentalNoticeButton!=null){rentalNoticeButton.setText(visible?"Уведомления об аренде · "+label:"Уведомления об аренде"); rentalNoticeButton.setContentDescription(visible?"Уведомления об аренде. Непрочитанных: "+count:null);int color=visible?0xff563400:0xff0934a6;if(rentalNoticeButton.getCurrentTextColor()!=color)styleAction(rentalNoticeButton,color,visible?0xffffecb8:0xffe8efff,visible?0x24563400:0x201457ff);}}
}
