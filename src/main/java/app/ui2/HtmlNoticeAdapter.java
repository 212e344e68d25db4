/*
 * Shows push notification texts as HTML cards in a RecyclerView, with links rerouted so that a tap
 * opens them through NavigationUtil. Each bind parses the item's text, swaps every URL span for a
 * clickable span over the same range, and enables link movement on the text view. The list is the
 * one handed in by the caller. removeItem and insertItem change it and notify the view so it can
 * animate the change.
 */
package app.ui2;

import com.torvetia.odm.metersdkapplication.R;
import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvetia.odm.utilities.NavigationUtil;
import eula.EulaUtil;
import notification2.PushNotification;

import java.util.List;

public class HtmlNoticeAdapter extends RecyclerView.Adapter {
    private List items;
    private Context context;
    private final EulaUtil manager = EulaUtil.getInstance();
    /**
     * Inner rather than static because it reads the adapter's context and EULA helper to set the
     * card title once, when the holder is created.
     */
    public class LinkViewHolder extends RecyclerView.ViewHolder {
        public TextView text;
        public RelativeLayout actionLeft;
        public RelativeLayout actionRight;
        public LinkViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.notice_text);
            actionLeft = (RelativeLayout) itemView.findViewById(R.id.background_left);
            actionRight = (RelativeLayout) itemView.findViewById(R.id.background_right);
            TextView title = itemView.findViewById(R.id.notification_title);
            title.setText(manager.getEulaString(context, R.string.ns_notice_title));
        }
    }

    public HtmlNoticeAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The new span copies the old span's start, end and flags so it covers exactly the same text;
     * removing the URLSpan afterwards leaves only the custom handler on that range.
     */
    private void replaceLink(SpannableStringBuilder strBuilder, final URLSpan link) {
        int start = strBuilder.getSpanStart(link);
        int end = strBuilder.getSpanEnd(link);
        int flags = strBuilder.getSpanFlags(link);

        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View widget) {
                NavigationUtil.getInstance().openUri(context, Uri.parse(link.getURL()));
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(link);
    }

    private void setHtmlText(TextView textView, String sorceText) {
        Spanned spanned = Html.fromHtml(sorceText);
        // replace each URL span with a clickable span that opens the link
        SpannableStringBuilder buffer = new SpannableStringBuilder(spanned);

        // The spans are read from the editable copy, since the parsed Spanned cannot be changed;
        // the array is a snapshot, so swapping spans inside the loop does not disturb the
        // iteration.
        URLSpan[] currentSpans = buffer.getSpans(0, spanned.length(), URLSpan.class);

        for (URLSpan span : currentSpans) {
            replaceLink(buffer, span);
        }
        textView.setText(buffer);
        // Without LinkMovementMethod the text view would not pass taps on to the clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void bindText(LinkViewHolder holder, int position) {
        final PushNotification item = (PushNotification) items.get(position);
        setHtmlText(holder.text, item.getText());
    }

    @Override
    public app.ui2.HtmlNoticeAdapter.LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ns_notification_link_card, parent, false);
        LinkViewHolder viewHolder = new LinkViewHolder(v);
        return viewHolder;
    }

    /**
     * Position must be a valid index of the list, or List.remove throws before the view is
     * notified.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public void insertItem(PushNotification card, int position) {
        items.add(position, card);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindText((LinkViewHolder) holder, position);
    }
}
