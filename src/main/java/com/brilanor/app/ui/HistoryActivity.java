/*
 * Shows the stored transaction history as three airtime totals, period and status filter buttons
 * with live counts, a search box and a paged list that loads more rows near the bottom. All
 * database reads run one at a time on a single worker thread, and their results are applied back
 * on the main thread. Generation counters let each result be dropped if a newer reload has started
 * since it was requested. Data-changed broadcasts and returning to the screen trigger refreshes,
 * which are held back while a live USSD session runs. Rows open a detail dialog or offer retry and
 * delete, and the Clear button bulk-deletes what the current filter, search and period select.
 */
package com.brilanor.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilanor.app.core.SilentToast;
import com.brilanor.app.core.TimeUtils;
import com.brilanor.app.core.TransactionEngine;
import com.brilanor.app.core.UssdLaunchPriorityWindow;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.Transaction;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryActivity extends Activity {
    /**
     * Rows fetched per page; a page with fewer rows than this marks the end of the list.
     */
    private static final int PAGE_SIZE = 40;
    /**
     * Each keystroke cancels the pending searchReload and reposts it 180 ms later, so typing three
     * characters quickly causes a single reload.
     */
    private static final long SEARCH_DEBOUNCE_MS = 180L;
    private AppDatabase db;
    private TextView todayValue, weekValue, monthValue;
    private LinearLayout list, periodButtons;
    private ScrollView historyScroll;
    private EditText search;
    /**
     * Status code passed to the history queries; "ALL" is also one of the filter states.
     */
    private String activeFilter = "ALL";
    /**
     * "DAY" or "WEEK" pick those ranges in periodStart; any other value means the current month.
     */
    private String activePeriod = "MONTH";
    /**
     * Both maps are keyed by status code and filled in build; reloadFilterCounts does nothing
     * while they are empty.
     */
    private final Map<String, Button> filterButtons = new HashMap<>();
    private final Map<String, String> filterLabels = new HashMap<>();
    /**
     * Records the last tapped filter or period as "FILTER:x" or "PERIOD:x"; buttons compare
     * against it when rendered to decide which one to mark as selected.
     */
    private String lastHistorySelection = "FILTER:ALL";
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread means queries never overlap and run in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BingwaHistory");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * listGeneration increases on every list reload and on destroy, and page callbacks discard
     * results whose generation is no longer current; filterCountGeneration does the same for the
     * count badges.
     */
    private int listGeneration, nextOffset, filterCountGeneration;
    /**
     * Generation whose page request is in flight, or -1 for none; it stops repeated scroll events
     * from queuing duplicate requests for the same page.
     */
    private int loadingGeneration = -1;
    private boolean endReached;
    /**
     * onCreate already loads everything, so the first onResume skips reloading.
     */
    private boolean firstResume = true;
    /**
     * Search affects the list and the counts but not the period totals, so the summary is not
     * reloaded here.
     */
    private final Runnable searchReload = () -> {
        reloadList();
        reloadFilterCounts();
    };

    /**
     * True while dataRefresh is posted; it collapses bursts of broadcasts into one refresh.
     */
    private boolean dataRefreshScheduled;
    /**
     * Set when a refresh or resume was held back because a live USSD session was running.
     */
    private boolean liveUssdRefreshDeferred;
    private boolean dataReceiverRegistered;
    private final Runnable dataRefresh = new Runnable() {
        @Override public void run() {
            // Cleared first so that a broadcast arriving during or after this run can schedule a
            // new refresh.
            dataRefreshScheduled = false;
            if (isFinishing() || list == null) return;
            // Do not reset or replace results while the current list generation
            // is still loading; try again shortly.
            if (loadingGeneration == listGeneration) {
                // A page for the current list is still loading, so this run reschedules itself
                // instead of clearing the list underneath it.
                dataRefreshScheduled = true;
                ui.postDelayed(this, 500L);
                return;
            }
            // Defer the refresh while a live USSD session is running; try again shortly.
            if (UssdLaunchPriorityWindow.isAnyLiveRuntime(HistoryActivity.this)) {
                liveUssdRefreshDeferred = true;
                dataRefreshScheduled = true;
                ui.postDelayed(this, 500L);
                return;
            }
            liveUssdRefreshDeferred = false;
            reloadSummary();
            reloadFilterCounts();
            // Only replace the list when the user is near the top, so reading an
            // older page is not snapped back to the newest transaction.
            if (historyScroll == null || historyScroll.getScrollY() <= Ui.dp(HistoryActivity.this, 220)) {
                // Passing false keeps the current scroll offset instead of jumping to the top.
                reloadList(false);
            }
        }
    };
    private final BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Only the app's data-changed action is handled; other intents are ignored.
            if (intent == null || !"com.brilanor.app.DATA_CHANGED".equals(intent.getAction())) return;
            liveUssdRefreshDeferred = UssdLaunchPriorityWindow.isAnyLiveRuntime(HistoryActivity.this);
            // Several broadcasts in quick succession collapse into one refresh 700 ms later, which
            // dataRefresh defers while a live USSD session runs. The flag is cleared only when
            // dataRefresh runs.
            if (!dataRefreshScheduled) {
                dataRefreshScheduled = true;
                ui.postDelayed(dataRefresh, 700L);
            }
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Views must exist before the reloads run, because their results are written into fields
        // that build assigns.
        db = AppDatabase.get(this); build(); registerDataReceiver(); reloadList(); reloadSummary(); reloadFilterCounts();
    }

    @Override protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            return;
        }
        // While a live USSD session runs, the reload is skipped entirely; later broadcasts still
        // go through dataRefresh.
        if (UssdLaunchPriorityWindow.isAnyLiveRuntime(this)) {
            liveUssdRefreshDeferred = true;
            return;
        }
        liveUssdRefreshDeferred = false;
        reloadList(); reloadFilterCounts(); reloadSummary();
    }

    @Override protected void onDestroy() {
        // Bumping the generation makes any page result still in flight return without touching
        // views.
        listGeneration++;
        ui.removeCallbacks(searchReload);
        ui.removeCallbacks(dataRefresh);
        dataRefreshScheduled = false;
        if (dataReceiverRegistered) {
            // Unregistering can throw if registration state is out of step; the error is
            // swallowed.
            try { unregisterReceiver(dataChangedReceiver); } catch (Exception ignored) {}
            dataReceiverRegistered = false;
        }
        // Interrupts a running query and drops queued ones; callbacks that still arrive check
        // isFinishing.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void registerDataReceiver() {
        if (dataReceiverRegistered) return;
        try {
            IntentFilter filter = new IntentFilter("com.brilanor.app.DATA_CHANGED");
            // From Android 13 the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps other
            // apps from delivering this action to the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(dataChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(dataChangedReceiver, filter);
            }
            // Set only after registration succeeds, so onDestroy never unregisters a receiver that
            // was never registered.
            dataReceiverRegistered = true;
        } catch (Throwable ignored) {}
    }

    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F7F6); Ui.keepAboveNavigationBar(root);
        root.addView(Ui.topBar(this, "All history"), new LinearLayout.LayoutParams(-1, Ui.dp(this,48)));
        LinearLayout metrics = Ui.row(this); metrics.setPadding(Ui.dp(this,8),0,Ui.dp(this,8),0);
        // The index passed to metric decides which total field the card's value view is stored in:
        // 0 today, 1 week, anything else month.
        metrics.addView(metric("Today",0), new LinearLayout.LayoutParams(0, Ui.dp(this,62), 1));
        LinearLayout.LayoutParams weekParams = new LinearLayout.LayoutParams(0, Ui.dp(this,62), 1); weekParams.setMargins(Ui.dp(this,5),0,0,0);
        metrics.addView(metric("Week",1), weekParams);
        LinearLayout.LayoutParams monthParams = new LinearLayout.LayoutParams(0, Ui.dp(this,62), 1); monthParams.setMargins(Ui.dp(this,5),0,0,0);
        metrics.addView(metric("Month",2), monthParams); root.addView(metrics);
        periodButtons = Ui.row(this); periodButtons.setPadding(Ui.dp(this,8), Ui.dp(this,6), Ui.dp(this,8), Ui.dp(this,4));
        root.addView(periodButtons, new LinearLayout.LayoutParams(-1, Ui.dp(this,48)));
        renderPeriodButtons();
        HorizontalScrollView filterScroll = new HorizontalScrollView(this); filterScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filters = Ui.row(this); filters.setPadding(Ui.dp(this,8),Ui.dp(this,2),Ui.dp(this,8),Ui.dp(this,5));
        // Labels and states are parallel arrays matched by index, so an added filter needs an
        // entry at the same position in both.
        String[] labels={"All","Success","Submitted","Retry waiting","Already recommended","Failed","Invalid","Error","Blocked","Pending","Queued","Unresolved customer","Unmatched","Processing","No offer"};
        String[] states={"ALL","SUCCESS","SUBMITTED","RETRY_WAIT","ALREADY_RECOMMENDED","FAILED","INVALID","ERROR","BLOCKED","PENDING","QUEUED","UNRESOLVED_CUSTOMER","UNMATCHED","PROCESSING","NO_OFFER"};
        filterButtons.clear(); filterLabels.clear();
        for (int i=0;i<labels.length;i++) {
            final String label = labels[i], state = states[i];
            // Every button starts with a count of 0 until the first reloadFilterCounts result
            // arrives.
            Button b=Ui.secondaryButton(this,label); setFilterButtonText(b,label,0);
            filterButtons.put(state,b); filterLabels.put(state,label);
            // Period buttons are re-rendered because the Clear button's label names the active
            // filter; counts are not reloaded since they cover every status regardless of the
            // selected filter.
            b.setOnClickListener(v -> { activeFilter=state; lastHistorySelection="FILTER:"+state; renderPeriodButtons(); Ui.markSelected((Button)v); reloadList(); });
            if (("FILTER:"+state).equals(lastHistorySelection)) Ui.markSelected(b);
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,Ui.dp(this,36)); if(i>0)p.setMargins(Ui.dp(this,5),0,0,0); filters.addView(b,p);
        }
        filterScroll.addView(filters); root.addView(filterScroll, new LinearLayout.LayoutParams(-1,Ui.dp(this,44)));
        search=Ui.edit(this,"Search name, number or amount"); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,Ui.dp(this,44)); sp.setMargins(Ui.dp(this,9),0,Ui.dp(this,9),Ui.dp(this,6)); root.addView(search,sp);
        search.addTextChangedListener(new TextWatcher(){
            @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            @Override public void onTextChanged(CharSequence s,int a,int b,int c){ ui.removeCallbacks(searchReload); ui.postDelayed(searchReload,SEARCH_DEBOUNCE_MS); }
            @Override public void afterTextChanged(Editable s){}
        });
        ScrollView sv=new ScrollView(this); historyScroll = sv; list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(Ui.dp(this,9),0,Ui.dp(this,9),Ui.dp(this,12)); sv.addView(list);
        // Loads the next page when the unseen part of the list is at most 180 dp; for example,
        // with a 3000 px list, a 1100 px viewport and scrollY 1750, 150 px remain, which triggers
        // at densities where 180 dp is at least 150 px.
        sv.setOnScrollChangeListener((v,x,y,ox,oy)->{ if(list.getHeight()-(y+sv.getHeight())<=Ui.dp(this,180))loadNextPage(); });
        root.addView(sv,new LinearLayout.LayoutParams(-1,0,1)); setContentView(root);
    }

    /**
     * Rebuilt from scratch on every call so selection and the Clear label reflect the current
     * filter and period.
     */
    private void renderPeriodButtons(){if(periodButtons==null)return;periodButtons.removeAllViews();addPeriodButton("Today","DAY",1f,false);addPeriodButton("This week","WEEK",1.05f,false);addPeriodButton("This month","MONTH",1.15f,false);addPeriodButton(clearButtonLabel(),"CLEAR",1.45f,true);}

    /**
     * A period tap reloads the list and counts, which both depend on the period; the summary
     * totals use fixed ranges and are left alone. The danger button only opens the clear
     * confirmation.
     */
    private void addPeriodButton(String label,String period,float weight,boolean dangerButton){Button b=dangerButton?Ui.dangerButton(this,label):Ui.secondaryButton(this,label);b.setTextSize(10);if(!dangerButton&&("PERIOD:"+period).equals(lastHistorySelection))Ui.markSelected(b);b.setOnClickListener(v->{if(dangerButton){confirmClearSelection();return;}activePeriod=period;lastHistorySelection="PERIOD:"+period;renderPeriodButtons();reloadList();reloadFilterCounts();});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,Ui.dp(this,36),weight);if(periodButtons.getChildCount()>0)p.setMargins(Ui.dp(this,4),0,0,0);periodButtons.addView(b,p);}

    /**
     * The end bound is one millisecond past now, and the search term and period start are read on
     * the main thread before the query runs.
     */
    private void reloadFilterCounts(){if(filterButtons.isEmpty())return;final int generation=++filterCountGeneration;final String term=search==null?"":search.getText().toString();final long start=periodStart(),end=System.currentTimeMillis()+1;
        // Statuses absent from the result map show 0, and a missing label falls back to the raw
        // status code.
        worker.execute(()->{final Map<String,Integer> counts=db.countHistoryByStatus(term,start,end);runOnUiThread(()->{if(generation!=filterCountGeneration||isFinishing())return;for(Map.Entry<String,Button> entry:filterButtons.entrySet()){String state=entry.getKey();String baseLabel=filterLabels.get(state);int count=counts.containsKey(state)?counts.get(state):0;setFilterButtonText(entry.getValue(),baseLabel==null?state:baseLabel,count);}});});}

    /**
     * The count is styled as a small bold white-on-blue badge after two spaces; for "Failed" with
     * 3 the text is "Failed  3" and the spans cover index 8 to 9. Negative counts are shown as 0.
     */
    private void setFilterButtonText(Button button,String label,int count){String base=label==null?"":label;String value=String.valueOf(Math.max(0,count));SpannableString text=new SpannableString(base+"  "+value);int start=base.length()+2;int end=text.length();text.setSpan(new RelativeSizeSpan(0.72f),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);text.setSpan(new StyleSpan(Typeface.BOLD),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);text.setSpan(new ForegroundColorSpan(Color.WHITE),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);text.setSpan(new BackgroundColorSpan(0xFF1967D2),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);button.setText(text);}

    private LinearLayout metric(String title,int idx){LinearLayout c=Ui.card(this);c.setPadding(Ui.dp(this,7),Ui.dp(this,5),Ui.dp(this,7),Ui.dp(this,5));c.addView(Ui.text(this,title+" airtime",10,false));TextView v=Ui.text(this,"KSh …",14,true);v.setTextColor(0xFF0B6B3A);c.addView(v);if(idx==0)todayValue=v;else if(idx==1)weekValue=v;else monthValue=v;return c;}

    /**
     * The three totals come from fixed day, week and month starts and ignore the selected filter,
     * search and period.
     */
    private void reloadSummary(){worker.execute(()->{final double today=db.sumRetainedAirtimeSince(TimeUtils.startOfToday());final double week=db.sumRetainedAirtimeSince(TimeUtils.startOfWeek());final double month=db.sumRetainedAirtimeSince(TimeUtils.startOfMonth());runOnUiThread(()->{if(isFinishing())return;if(todayValue!=null)todayValue.setText("KSh "+money(today));if(weekValue!=null)weekValue.setText("KSh "+money(week));if(monthValue!=null)monthValue.setText("KSh "+money(month));});});}

    private void reloadList(){reloadList(true);}

    private void reloadList(boolean resetScroll){if(list==null)return;
        // While a live USSD session runs, only the first page is reloaded.
        if(UssdLaunchPriorityWindow.isAnyLiveRuntime(this)){reloadVisibleHistoryDuringLiveUssd(resetScroll);return;}
        // Resetting loadingGeneration to -1 lets the first-page request pass its duplicate guard;
        // the "Loading" placeholder stays until that page replaces it, and the old scroll offset
        // is restored when resetScroll is false.
        final int generation=++listGeneration; loadingGeneration=-1; nextOffset=0; endReached=false; final int previousScroll=historyScroll==null?0:historyScroll.getScrollY();list.removeAllViews(); TextView loading=Ui.text(this,"Loading newest transactions…",12,false);loading.setTextColor(0xFF607067);list.addView(loading);if(historyScroll!=null&&resetScroll)historyScroll.scrollTo(0,0);loadNextPageForGeneration(generation,resetScroll?0:previousScroll);}

    private void reloadVisibleHistoryDuringLiveUssd(boolean resetScroll){
        if(list==null)return;
        // Marking this generation as loading makes dataRefresh wait until the first page has been
        // applied.
        final int generation=++listGeneration; loadingGeneration=generation;
        final String filter=activeFilter,term=search==null?"":search.getText().toString();
        final long start=periodStart(),end=System.currentTimeMillis()+1;
        final int scrollY=historyScroll==null?0:historyScroll.getScrollY();
        // Unlike reloadList, the old rows stay visible until the replacement page arrives, since
        // no placeholder is shown.
        worker.execute(()->{List<Transaction> rows=db.listHistoryPage(filter,term,start,end,PAGE_SIZE,0);runOnUiThread(()->{
            if(generation!=listGeneration||isFinishing()||list==null)return;
            // Cleared only if no newer load has claimed loadingGeneration in the meantime.
            if(loadingGeneration==generation)loadingGeneration=-1;
            list.removeAllViews();
            if(rows.isEmpty()){TextView empty=Ui.text(this,"No matching transactions for "+periodLabel().toLowerCase(Locale.ROOT)+".",13,false);empty.setTextColor(0xFF607067);list.addView(empty);}
            else for(Transaction t:rows)list.addView(row(t));
            // Keeps paging state consistent for later scrolling: 40 rows give nextOffset 40 with
            // more to load, while 12 rows mark the end.
            nextOffset=rows.size();endReached=rows.size()<PAGE_SIZE;
            // Posting the scroll lets it run after the new rows have been laid out.
            if(historyScroll!=null){if(resetScroll)historyScroll.scrollTo(0,0);else historyScroll.post(()->historyScroll.scrollTo(0,scrollY));}
        });});
    }

    /**
     * Scroll-triggered paging is suspended during a live USSD session and never restores a scroll
     * offset.
     */
    private void loadNextPage(){if(UssdLaunchPriorityWindow.isAnyLiveRuntime(this))return;loadNextPageForGeneration(listGeneration,-1);} 

    private void loadNextPageForGeneration(int generation){loadNextPageForGeneration(generation,-1);}

    /**
     * Returns early when the end is reached, a page for this generation is already loading, or the
     * generation is stale; offset and query inputs are captured on the main thread.
     */
    private void loadNextPageForGeneration(int generation,int restoreScrollY){if(endReached||loadingGeneration==generation||generation!=listGeneration)return;loadingGeneration=generation;final int offset=nextOffset;final String filter=activeFilter,term=search==null?"":search.getText().toString();final long start=periodStart(),end=System.currentTimeMillis()+1;
        // A first page (offset 0) replaces the placeholder; an empty first page shows the no-match
        // message, while an empty later page only ends paging. With 95 matching rows, pages of 40,
        // 40 and 15 arrive and the short third page sets endReached.
        worker.execute(()->{List<Transaction> rows=db.listHistoryPage(filter,term,start,end,PAGE_SIZE,offset);runOnUiThread(()->{if(generation!=listGeneration||isFinishing())return;if(loadingGeneration==generation)loadingGeneration=-1;if(offset==0)list.removeAllViews();if(rows.isEmpty()){endReached=true;if(offset==0){TextView empty=Ui.text(this,"No matching transactions for "+periodLabel().toLowerCase(Locale.ROOT)+".",13,false);empty.setTextColor(0xFF607067);list.addView(empty);}return;}for(Transaction t:rows)list.addView(row(t));nextOffset+=rows.size();if(rows.size()<PAGE_SIZE)endReached=true;if(restoreScrollY>=0&&historyScroll!=null)historyScroll.post(()->historyScroll.scrollTo(0,restoreScrollY));});});}

    /**
     * The retry button appears only when TransactionEngine.canRetry allows it; delete is always
     * offered.
     */
    private LinearLayout row(Transaction t){LinearLayout r=Ui.card(this);r.setClickable(true);r.setOnClickListener(v->openTransaction(t));LinearLayout top=Ui.row(this);TextView a=Ui.text(this,"KSh "+money(t.amount),12,true);top.addView(a,new LinearLayout.LayoutParams(Ui.dp(this,70),Ui.dp(this,34)));TextView name=Ui.text(this,safeName(t.payerName),12,true);name.setMaxLines(1);top.addView(name,new LinearLayout.LayoutParams(0,Ui.dp(this,34),1));top.addView(Ui.status(this,t.status),new LinearLayout.LayoutParams(-2,Ui.dp(this,27)));r.addView(top);LinearLayout bot=Ui.row(this);TextView tm=Ui.text(this,TimeUtils.displayWithRelative(t.createdAt),10,false); tm.setTextColor(0xFF607067); bot.addView(tm,new LinearLayout.LayoutParams(0,Ui.dp(this,31),1));if(TransactionEngine.canRetry(t)){Button retry=Ui.secondaryButton(this,"↻");retry.setTextSize(15);retry.setContentDescription("Retry transaction");retry.setOnClickListener(v->confirmRetry(t));bot.addView(retry,new LinearLayout.LayoutParams(Ui.dp(this,34),Ui.dp(this,28)));}Button delete=Ui.dangerButton(this,"✕");delete.setTextSize(13);delete.setContentDescription("Delete transaction");delete.setOnClickListener(v->confirmDelete(t));LinearLayout.LayoutParams delete_params=new LinearLayout.LayoutParams(Ui.dp(this,34),Ui.dp(this,28));delete_params.setMargins(Ui.dp(this,4),0,0,0);bot.addView(delete,delete_params);r.addView(bot);Ui.addMargin(r,0,0,0,6);return r;}
    /**
     * The transaction is re-read by id so the dialog shows its latest state; if it no longer
     * exists nothing opens. Closing the dialog refreshes totals, list and counts.
     */
    private void openTransaction(Transaction transaction){Transaction current=db.getTransaction(transaction.id);if(current!=null)TransactionDetailDialog.show(this,current,db,()->{reloadSummary();reloadList();reloadFilterCounts();});}

    /**
     * The message returned by retryTransaction is what the toast shows.
     */
    private void confirmRetry(Transaction t){new AlertDialog.Builder(this).setTitle("Retry transaction?").setMessage("Retry only after confirming Safaricom did not already complete this purchase. If Bingwa Express is OFF, switch it ON first. Safe pre-submission Pending items auto-return immediately while ON; safety-review Pending items still need an individual Retry.").setNegativeButton("Cancel",null).setPositiveButton("Retry",(d,w)->{SilentToast.makeText(this,TransactionEngine.retryTransaction(this,t),Toast.LENGTH_LONG).show();reloadList();reloadFilterCounts();}).show();}
    /**
     * A false result from deleteTransaction means the row was already gone, and nothing is
     * reloaded in that case.
     */
    private void confirmDelete(Transaction t){new AlertDialog.Builder(this).setTitle("Permanently delete transaction?").setMessage("Permanently delete "+safeName(t.payerName)+"'s KSh "+money(t.amount)+" transaction from the app history? It will not reappear.").setNegativeButton("Cancel",null).setPositiveButton("Delete",(d,w)->{boolean deleted=TransactionEngine.deleteTransaction(this,t.id);if(deleted){SilentToast.makeText(this,"Transaction permanently deleted",Toast.LENGTH_SHORT).show();reloadSummary();reloadList();reloadFilterCounts();}else SilentToast.makeText(this,"Transaction was already removed",Toast.LENGTH_LONG).show();}).show();}

    /**
     * Filter, search term and period bounds are captured before the worker hop so the count and
     * the later delete use the same scope.
     */
    private void confirmClearSelection(){final long start=periodStart(),end=System.currentTimeMillis()+1;final String filter=activeFilter,term=search==null?"":search.getText().toString();final String target=clearTargetLabel(filter);
        // With nothing deletable, a toast explains why, adding a note for the Processing and
        // Submitted filters; otherwise the dialog states the previewed count, and the result toast
        // reports the number deleteTransactions returns.
        worker.execute(()->{final int count=db.countDeletableHistory(filter,term,start,end);runOnUiThread(()->{if(isFinishing())return;if(count==0){String reason="PROCESSING".equals(filter)||"SUBMITTED".equals(filter)?" Active Processing/Submitted transactions are protected from bulk Clear.":"";SilentToast.makeText(this,"No "+target.toLowerCase(Locale.ROOT)+" transactions to clear for "+periodLabel().toLowerCase(Locale.ROOT)+"."+reason,Toast.LENGTH_LONG).show();return;}String scope=term.trim().isEmpty()?"":" Only rows matching the current search will be deleted.";new AlertDialog.Builder(this).setTitle("Clear "+target+"?").setMessage("This will permanently delete "+count+" "+target.toLowerCase(Locale.ROOT)+" transaction"+(count==1?"":"s")+" from "+periodLabel().toLowerCase(Locale.ROOT)+"."+scope+" Active Processing/Submitted purchases are always protected.").setNegativeButton("Cancel",null).setPositiveButton("Clear",(d,w)->{int cleared=TransactionEngine.deleteTransactions(this,filter,term,start,end);SilentToast.makeText(this,cleared+" "+target.toLowerCase(Locale.ROOT)+" transaction"+(cleared==1?"":"s")+" cleared",Toast.LENGTH_LONG).show();reloadSummary();reloadList();reloadFilterCounts();}).show();});});
    }

    /**
     * Gives "Clear all" for the ALL filter and otherwise names the filter, such as "Clear Failed".
     */
    private String clearButtonLabel(){if("ALL".equals(activeFilter))return"Clear all";return"Clear "+clearTargetLabel(activeFilter);}

    /**
     * Four multi-word states get fixed labels; others are lowercased, underscores become spaces
     * and the first letter is capitalised, so "FAILED" becomes "Failed"; null or "ALL" gives
     * "all".
     */
    private static String clearTargetLabel(String filter){if(filter==null||"ALL".equals(filter))return"all";if("RETRY_WAIT".equals(filter))return"Retry waiting";if("ALREADY_RECOMMENDED".equals(filter))return"Already recommended";if("UNRESOLVED_CUSTOMER".equals(filter))return"Unresolved customer";if("NO_OFFER".equals(filter))return"No offer";String base=filter.toLowerCase(Locale.ROOT).replace('_',' ');return Character.toUpperCase(base.charAt(0))+base.substring(1);}

    /**
     * Any period other than DAY or WEEK uses the month start, matching periodLabel below.
     */
    private long periodStart(){return "DAY".equals(activePeriod)?TimeUtils.startOfToday():"WEEK".equals(activePeriod)?TimeUtils.startOfWeek():TimeUtils.startOfMonth();}
    private String periodLabel(){return "DAY".equals(activePeriod)?"Today":"WEEK".equals(activePeriod)?"This week":"This month";}
    /**
     * Blank or null names show as "Customer"; others are trimmed.
     */
    static String safeName(String n){return n==null||n.trim().isEmpty()?"Customer":n.trim();}
    /**
     * Values within 0.001 of a whole number print without decimals, so 150.0004 gives "150" and
     * 99.5 gives "99.50"; Locale.US keeps the decimal point a dot.
     */
    static String money(double v){if(Math.abs(v-Math.rint(v))<0.001)return String.valueOf((long)Math.rint(v));return String.format(Locale.US,"%.2f",v);}
}
