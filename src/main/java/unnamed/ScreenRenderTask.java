/*
 * Renders a network response into a container on the activity: mode 0 builds the inbox as a list
 * of message bubbles, and every other mode builds order history cards. Both paths drop stale
 * results when the activity is finishing, the detail view is closed or the container is detached.
 * They then clear the container, sign out on HTTP 401, and show an empty state with a retry action
 * on failure. The inbox path also updates shared activity state (pending count, inbox limits, hint
 * text, action button) before drawing, and image attachments are filled in later by loaders on the
 * activity's executor.
 */
package unnamed;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScreenRenderTask implements Runnable {
    public final MainActivity activity;
    public final LinearLayout container;
    public final ApiResult response;
    public final int mode;

    public ScreenRenderTask(MainActivity activity, LinearLayout container, ApiResult response, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.container = container;
        this.response = response;
    }

    // Mode 0 renders the inbox thread, any other mode the order history.
    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // The result is used only if this container is still the activity's current builds
                // container and is attached, so a reply for a replaced or closed view is discarded
                // without touching anything.
                if (!this.activity.isFinishing() && this.container == this.activity.buildsContainer && this.activity.detailOpen && this.activity.buildsContainer != null && this.activity.buildsContainer.isAttachedToWindow()) {
                    // Cleared before the 401 check, so a sign-out leaves the container empty.
                    this.container.removeAllViews();
                    if (this.response.statusCode == 401) {
                        this.activity.signOut(true);
                        return;
                    }
                    if (!this.response.isSuccess()) {
                        // Status 0 gets the check-connection text; other failures use the
                        // response's own description. The retry button runs MainRunnable with the
                        // activity.
                        this.container.addView(this.activity.buildEmptyState(R.drawable.ic_cloud_off, this.activity.getString(R.string.inbox_failed), this.response.statusCode == 0 ? this.activity.getString(R.string.check_connection) : this.response.describe(this.activity), this.activity.getString(R.string.try_again), new MainRunnable(this.activity, 10)));
                        return;
                    }
                    JSONObject data = this.response.body;
                    // Reset on every successful load, before the data is inspected.
                    this.activity.pendingCount = 0;
                    JSONObject limits = data.optJSONObject("limits");
                    // Limits from the previous load are kept when the response omits them.
                    if (limits != null) {
                        this.activity.inboxLimits = limits;
                    }
                    // The hint is found by tag under the attachment list's parent; with no
                    // attachment list there is no hint to update.
                    View hint = this.activity.attachmentList == null ? null : ((View) this.activity.attachmentList.getParent()).findViewWithTag("inbox_hint");
                    if (hint instanceof TextView) {
                        ((TextView) hint).setText(this.activity.getString(R.string.inbox_filesHint, this.activity.inboxLimits.optInt("files", 10), (int) (this.activity.inboxLimits.optLong("file", 524288000L) >> 20)));
                    }
                    // A banned account disables the action button and shows the banned message,
                    // but the thread is still drawn.
                    if (data.optBoolean("banned") && this.activity.actionButton != null) {
                        this.activity.actionButton.setEnabled(false);
                        this.activity.setStatusMessage(this.activity.getString(R.string.inbox_banned), -298619);
                    }
                    // Tabs are rendered before the empty check, so they appear even when there are
                    // no messages.
                    this.activity.renderCategoryTabs(data.optJSONArray("games"));
                    JSONArray items = data.optJSONArray("items");
                    if (items == null || items.length() == 0) {
                        // With no items, a centred title and hint are shown instead of bubbles.
                        TextView emptyTitle = WidgetFactory.createTextView(this.activity, this.activity.getString(R.string.inbox_emptyH), 15.0f, -7829368, false);
                        emptyTitle.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        emptyTitle.setGravity(Gravity.CENTER);
                        this.container.addView(emptyTitle, WidgetFactory.createTopMarginParams(this.activity, 18));
                        TextView emptyHint = WidgetFactory.createTextView(this.activity, this.activity.getString(R.string.inbox_emptyP), 13.0f, -10592664, false);
                        emptyHint.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        emptyHint.setGravity(Gravity.CENTER);
                        this.container.addView(emptyHint, WidgetFactory.createTopMarginParams(this.activity, 6));
                        return;
                    }
                    // Maps game slug to title so each bubble can show a readable game name; a
                    // duplicate slug keeps the last title.
                    HashMap<String, String> titleBySlug = new HashMap<>();
                    for (Object entry : MainActivity.toObjectList(data.optJSONArray("games"))) {
                        JSONObject game = (JSONObject) entry;
                        titleBySlug.put(game.optString("slug"), game.optString("title"));
                    }
                    // Newest messages come last in the response, so they are added in reverse.
                    for (int j = items.length() - 1; j >= 0; j--) {
                        JSONObject item = items.optJSONObject(j);
                        // Only dir "out" counts as the user's own message; any other value is
                        // drawn as incoming.
                        boolean mine = "out".equals(item.optString("dir"));
                        LinearLayout bubble = WidgetFactory.createPaddedColumn(this.activity, 14);
                        // Own and incoming bubbles differ only in fill and stroke colour; the
                        // corner radius is 18dp and the stroke 1dp.
                        bubble.setBackground(WidgetFactory.createRoundedBackground(mine ? 452310570 : 352321535, WidgetFactory.dpToPx(this.activity, 18.0f), mine ? 1089844778 : 536870911, WidgetFactory.dpToPx(this.activity, 1.0f)));
                        // The meta line reads sender · game [· bug]. The sender is "you" for own
                        // messages, else the from field, or the team label when that is empty. The
                        // game is its title if known, else the raw slug. The bug tag appears only
                        // on own messages of kind bug.
                        TextView meta = WidgetFactory.createTextView(this.activity, (mine ? this.activity.getString(R.string.inbox_you) : !item.optString("from").isEmpty() ? item.optString("from") : this.activity.getString(R.string.inbox_team)) + " \u00b7 " + (titleBySlug.containsKey(item.optString("game")) ? titleBySlug.get(item.optString("game")) : item.optString("game")) + (mine && "bug".equals(item.optString("kind")) ? " \u00b7 " + this.activity.getString(R.string.inbox_kindBug) : ""), 12.0f, mine ? -674262 : -871100, true);
                        meta.setMaxLines(1);
                        meta.setEllipsize(TextUtils.TruncateAt.END);
                        bubble.addView(meta);
                        String text = item.optString("text");
                        // An empty text field adds no body view, so attachment-only messages show
                        // just their files.
                        if (!text.isEmpty()) {
                            TextView body = this.activity.createStyledText(text, 15.0f, Color.WHITE, false);
                            body.setTextIsSelectable(true);
                            bubble.addView(body, WidgetFactory.createTopMarginParams(this.activity, 6));
                        }
                        for (Object entry : MainActivity.toObjectList(item.optJSONArray("files"))) {
                            JSONObject file = (JSONObject) entry;
                            String mime = file.optString("mime");
                            // Inline previews need an image type that is not SVG and under
                            // 12582912 bytes (12 MiB); a missing bytes field reads as 0 and
                            // passes.
                            if (mime.startsWith("image/") && !mime.contains("svg") && file.optLong("bytes") < 12582912L) {
                                ImageView preview = new ImageView(this.activity);
                                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                preview.setBackground(WidgetFactory.createRoundedBackground(352321535, WidgetFactory.dpToPx(this.activity, 12.0f), 0, 0));
                                preview.setClipToOutline(true);
                                preview.setContentDescription(file.optString("name"));
                                LinearLayout.LayoutParams p = new WeightedLinearLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WidgetFactory.dpToPx(this.activity, 180.0f));
                                p.topMargin = WidgetFactory.dpToPx(this.activity, 8.0f);
                                bubble.addView(preview, p);
                                // The preview is added empty and filled later by InboxImageLoader
                                // on the activity's executor, using the file id, the current token
                                // and the screen width.
                                this.activity.executor.execute(new InboxImageLoader(this.activity, file.optLong("id"), this.activity.getToken(), this.activity.screenWidth(), preview));
                            } else {
                                // Other files show as one text line, with a play mark for video
                                // and a bullet otherwise, followed by the name and formatted size.
                                TextView attachment = WidgetFactory.createTextView(this.activity, (mime.startsWith("video/") ? "\u25b6  " : "\u2022  ") + file.optString("name") + "  \u00b7  " + WidgetFactory.formatFileSize(this.activity, file.optLong("bytes")), 13.0f, -6645085, false);
                                attachment.setMaxLines(1);
                                attachment.setEllipsize(TextUtils.TruncateAt.END);
                                bubble.addView(attachment, WidgetFactory.createTopMarginParams(this.activity, 6));
                            }
                        }
                        String footer = this.activity.formatDate(item.optString("at"), "yMMMdjmm");
                        if (mine) {
                            // Own messages add delivered when status is "sent", and queued for any
                            // other status.
                            footer = footer + "  \u00b7  " + this.activity.getString("sent".equals(item.optString("status")) ? R.string.inbox_delivered : R.string.inbox_queued);
                        }
                        bubble.addView(WidgetFactory.createTextView(this.activity, footer, 11.0f, -10592664, false), WidgetFactory.createTopMarginParams(this.activity, 8));
                        LinearLayout bubbleContainer = WidgetFactory.createRowLayout(this.activity);
                        bubbleContainer.setGravity(mine ? Gravity.END : Gravity.START);
                        // Bubbles take 84% of the screen width, e.g. 1080px gives 907px, and sit
                        // at the end edge for own messages and the start edge for others.
                        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams((int) (((float) this.activity.screenWidth()) * 0.84f), ViewGroup.LayoutParams.WRAP_CONTENT);
                        bubbleContainer.addView(bubble, bubbleParams);
                        // The first bubble added (the last item) gets no top margin; the rest get
                        // 10.
                        this.container.addView(bubbleContainer, WidgetFactory.createTopMarginParams(this.activity, j == items.length() - 1 ? 0 : 10));
                    }
                }
                break;
            default:
                // Stale results are dropped: nothing changes if the activity is finishing, the
                // detail view is closed or the container is detached.
                if (this.activity.isFinishing() || !this.activity.detailOpen || !this.container.isAttachedToWindow()) {
                    return;
                }
                this.container.removeAllViews();
                if (this.response.statusCode == 401) {
                    this.activity.signOut(true);
                    return;
                }
                // A failed response and a missing orders array are handled the same way, as an
                // error state whose retry runs TaskRunnable2 on this container.
                JSONArray orders = this.response.isSuccess() ? this.response.body.optJSONArray("orders") : null;
                if (orders == null) {
                    this.container.addView(this.activity.buildEmptyState(R.drawable.ic_cloud_off, this.activity.getString(R.string.orders_error), this.response.statusCode == 0 ? this.activity.getString(R.string.check_connection) : this.response.describe(this.activity), this.activity.getString(R.string.try_again), new TaskRunnable2(this.activity, this.container, 5)));
                } else if (orders.length() == 0) {
                    // An empty list shows a store prompt whose button runs MainRunnable instead of
                    // a retry.
                    this.container.addView(this.activity.buildEmptyState(R.drawable.ic_store, this.activity.getString(R.string.orders_empty), this.activity.getString(R.string.orders_empty_text), this.activity.getString(R.string.browse_store), new MainRunnable(this.activity, 11)));
                } else {
                    for (int j = 0; j < orders.length(); j++) {
                        TextView textView;
                        JSONObject order = orders.optJSONObject(j);
                        LinearLayout card = WidgetFactory.createPaddedColumn(this.activity, 16);
                        card.setBackground(WidgetFactory.createOutlineBackground(this.activity, 20.0f));
                        ViewGroup top = WidgetFactory.createRowLayout(this.activity);
                        ViewGroup topText = WidgetFactory.createPaddedColumn(this.activity, 0);
                        // The order number falls back to "#" plus the id, e.g. id 42 with no
                        // number field gives "#42".
                        textView = WidgetFactory.createTextView(this.activity, this.activity.getString(R.string.order_n, new Object[]{order.optString("number", "#" + order.optString("id"))}), 15.0f, Color.WHITE, true);
                        textView.setMaxLines(1);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        topText.addView(textView);
                        textView = WidgetFactory.createTextView(this.activity, this.activity.formatDate(order.optString("createdAt"), "yMMMdjmm"), 12.0f, -6645085, false);
                        textView.setMaxLines(1);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        topText.addView(textView, WidgetFactory.createTopMarginParams(this.activity, 2));
                        top.addView(topText, WidgetFactory.createWeightedLayoutParams());
                        String status = order.optString("status");
                        int kind;
                        // Server statuses are first folded into kinds, with synonyms sharing one,
                        // e.g. "canceled" and "cancelled" are both kind 1.
                        switch (status) {
                            case "completed":
                            case "paid":
                                kind = 0;
                                break;
                            case "canceled":
                            case "cancelled":
                                kind = 1;
                                break;
                            case "refunded":
                                kind = 2;
                                break;
                            case "pending":
                            case "open":
                                kind = 3;
                                break;
                            case "failed":
                                kind = 4;
                                break;
                            default:
                                kind = -1;
                                break;
                        }
                        // Unknown statuses keep the server's text in a neutral colour.
                        int color;
                        switch (kind) {
                            case 0:
                                color = -13315175;
                                status = this.activity.getString(R.string.os_paid);
                                break;
                            case 1:
                                color = -6645085;
                                status = this.activity.getString(R.string.os_cancelled);
                                break;
                            case 2:
                                color = -871100;
                                status = this.activity.getString(R.string.os_refunded);
                                break;
                            case 3:
                                color = -30117;
                                status = this.activity.getString(R.string.os_pending);
                                break;
                            case 4:
                                color = -298619;
                                status = this.activity.getString(R.string.os_failed);
                                break;
                            default:
                                color = -6645085;
                                break;
                        }
                        // The chip follows the weighted text column, so it stays at the end of the
                        // row.
                        top.addView(WidgetFactory.createChip(this.activity, status, color), WidgetFactory.createStartMarginParams(this.activity, 8));
                        card.addView(top);
                        // Currency defaults to USD when absent and applies to every line and the
                        // total of this order.
                        String currency = order.optString("currency", "USD");
                        JSONArray items = order.optJSONArray("items");
                        // A missing items array gives a card with just the header, divider and
                        // total; null entries inside the array are skipped.
                        for (int k = 0; items != null && k < items.length(); k++) {
                            JSONObject item = items.optJSONObject(k);
                            if (item != null) {
                                LinearLayout row = WidgetFactory.createRowLayout(this.activity);
                                row.setGravity(Gravity.TOP);
                                ViewGroup text = WidgetFactory.createPaddedColumn(this.activity, 0);
                                text.addView(WidgetFactory.createTextView(this.activity, item.optString("title", item.optString("slug")), 14.0f, Color.WHITE, false));
                                text.addView(WidgetFactory.createTextView(this.activity, this.activity.getString("demo".equals(item.optString("edition")) ? R.string.edition_demo : R.string.edition_full), 12.0f, -10592664, false));
                                row.addView(text, WidgetFactory.createWeightedLayoutParams());
                                // Prices arrive as integer cents, which formatCurrency receives
                                // together with the currency code.
                                row.addView(WidgetFactory.createTextView(this.activity, WidgetFactory.formatCurrency(this.activity, item.optLong("priceCents"), currency), 14.0f, Color.WHITE, false), WidgetFactory.createStartMarginParams(this.activity, 12));
                                card.addView(row, WidgetFactory.createTopMarginParams(this.activity, 12));
                            }
                        }
                        // A 1px divider separates the line items from the total.
                        View divider = new View(this.activity);
                        divider.setBackgroundColor(318767103);
                        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        dividerParams.topMargin = WidgetFactory.dpToPx(this.activity, 12.0f);
                        card.addView(divider, dividerParams);
                        LinearLayout totalRow = WidgetFactory.createRowLayout(this.activity);
                        totalRow.addView(WidgetFactory.createTextView(this.activity, this.activity.getString(R.string.order_total), 14.0f, -6645085, false), WidgetFactory.createWeightedLayoutParams());
                        // The total is read from totalCents rather than computed from the line
                        // prices.
                        totalRow.addView(WidgetFactory.createTextView(this.activity, WidgetFactory.formatCurrency(this.activity, order.optLong("totalCents"), currency), 16.0f, Color.WHITE, true));
                        card.addView(totalRow, WidgetFactory.createTopMarginParams(this.activity, 10));
                        // Cards after the first get a 12 top margin.
                        this.container.addView(card, WidgetFactory.createTopMarginParams(this.activity, j == 0 ? 0 : 12));
                    }
                }
                break;
        }
    }
}
