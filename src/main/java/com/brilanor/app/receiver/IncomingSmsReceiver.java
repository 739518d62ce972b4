/*
 * Turns an SMS_RECEIVED broadcast into message batches for the monitor service; other actions are
 * ignored. Fragments are grouped by sender and timestamp in arrival order and their bodies
 * concatenated, then flattened into three parallel arrays where index i describes one message. A
 * SIM slot hint and a subscription id hint are read from the intent, defaulting to 0 and -1 when
 * none is found.
 */
package com.brilanor.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.brilanor.app.service.BingwaMonitorService;

import java.util.LinkedHashMap;
import java.util.Map;

public class IncomingSmsReceiver extends BroadcastReceiver {
    /**
     * Accumulator for one message: sender and timestamp are fixed at creation while the body grows
     * fragment by fragment.
     */
    private static final class SmsBatch {
        final String sender; final long timestamp; final StringBuilder body=new StringBuilder();
        SmsBatch(String sender,long timestamp){this.sender=sender;this.timestamp=timestamp;}
    }

    @Override public void onReceive(Context c, Intent in) {
        if(Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(in.getAction())){
            SmsMessage[] parts=Telephony.Sms.Intents.getMessagesFromIntent(in);
            if(parts==null||parts.length==0)return;
            // LinkedHashMap keeps the order in which each message's first fragment arrived, which
            // is the order of the arrays passed on.
            Map<String,SmsBatch> batches=new LinkedHashMap<>();
            for(SmsMessage p:parts){
                if(p==null)continue;
                // A null address becomes an empty string, so sender-less fragments with the same
                // timestamp still share a batch.
                String sender=p.getOriginatingAddress()==null?"":p.getOriginatingAddress();
                long timestamp=p.getTimestampMillis();
                // Multipart fragments are batched by sender and SMSC timestamp.
                String key=sender+"|"+timestamp;
                SmsBatch batch=batches.get(key);
                if(batch==null){batch=new SmsBatch(sender,timestamp);batches.put(key,batch);}
                // A fragment with a null body still creates its batch, so a message may be passed
                // on with an empty body.
                if(p.getMessageBody()!=null){
                    // The carrier splits by length, inside words too, so fragments join as they are.
                    batch.body.append(p.getMessageBody());
                }
            }
            // Only reached empty when every part in the array was null.
            if(batches.isEmpty())return;
            String[] senders=new String[batches.size()];
            long[] timestamps=new long[batches.size()];
            String[] bodies=new String[batches.size()];
            int i=0;
            // Index i in all three arrays refers to the same batch.
            for(SmsBatch batch:batches.values()){
                senders[i]=batch.sender;
                timestamps[i]=batch.timestamp;
                bodies[i]=batch.body.toString();
                i++;
            }
            int slotHint=rawSlotHint(in);
            int subscriptionHint=subscriptionIdHint(in,parts);
            BingwaMonitorService.enqueueIncomingSms(c.getApplicationContext(),senders,
                    timestamps,bodies,slotHint,subscriptionHint);
        }
    }

    /**
     * Tries the keys in order and returns the first usable value as 1 or 2, or 0 when none fits.
     * For example slot=0 gives 1, slot=1 and slot=2 both give 2, and a value such as 3 or -1 moves
     * on to the next key.
     */
    private static int rawSlotHint(Intent in){
        if(in==null)return 0;
        // Slot extras vary by device; a malformed extra is ignored.
        for(String key:new String[]{"slot","simSlot","sim_slot","phone","slot_id"}){
            if(!in.hasExtra(key))continue;
            try{
                int n=in.getIntExtra(key,-1);
                if(n==0||n==1)return n+1; // Normalize zero-based extras.
                if(n==2)return 2;
            }catch(Throwable ignored){}
        }
        return 0; // No slot hint available.
    }

    /**
     * Returns the first non-negative id among the listed extras, then the reflected value from the
     * first message, or -1 when neither yields an integer. For example sub_id=3 returns 3, while
     * -1 in every extra falls through to reflection.
     */
    private static int subscriptionIdHint(Intent in,SmsMessage[] parts){
        // Read the subscription id from known broadcast extras; a missing or malformed
        // extra only makes the hint unavailable.
        if(in!=null){
            for(String key:new String[]{"android.telephony.extra.SUBSCRIPTION_INDEX",
                    "subscription","subscription_id","sub_id"}){
                if(!in.hasExtra(key))continue;
                try{
                    int n=in.getIntExtra(key,-1);
                    if(n>=0)return n;
                }catch(Throwable ignored){}
            }
        }
        // Fall back to the hidden getSubscriptionId method of the first message.
        if(parts!=null&&parts.length>0&&parts[0]!=null){
            try{
                Object value=parts[0].getClass().getMethod("getSubscriptionId").invoke(parts[0]);
                // The reflected value is returned as it is, without the non-negative check applied
                // to the extras.
                if(value instanceof Integer)return (Integer)value;
            }catch(Throwable ignored){}
        }
        return -1;
    }
}
