/*
 * Appends one line, stamped with month, day and time to the millisecond, to the activity's debug
 * TextView and copies the full text into activity.m_debuginfo. It is a Runnable so it can be
 * posted to the thread that owns the view.
 */
package bridavex.swiftconnection;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

class DebugInfoAppender implements Runnable {
    final BridaVexActivity activity;
    final String info;
    
    DebugInfoAppender(BridaVexActivity activity_, String info_) {
        activity = activity_;
        info = info_;
    }
    
    @Override
    public void run() {
        // Any exception, such as a missing view, is swallowed, so run simply returns without
        // appending.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");
            Date dt = new Date(System.currentTimeMillis());
            
            TextView tvDebugInfo = (TextView)activity.findViewById(R.id.tv_debuginfo);
            StringBuffer sb = new StringBuffer();
            // The text grows by one line on each run and is never trimmed.
            sb.append(tvDebugInfo.getText()).append("\n").append(sdf.format(dt)).append("  ").append(info);
            activity.m_debuginfo = sb.toString();
            tvDebugInfo.setText(activity.m_debuginfo);
        } catch (Exception ex) {
            
        }
    }
}
