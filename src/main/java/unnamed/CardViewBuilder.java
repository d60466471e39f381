/*
 * Fills a LinearLayout passed to accept with views built from one JSON object, picking one of
 * three layouts by kind: 0 renders an article with typed body blocks and a source list, 1 a status
 * card with developer and platform rows, and any other value an upcoming-game card with story
 * paragraphs and a closing notice row. The activity, JSON and kind are fixed at construction, so
 * one instance renders one item. Missing keys read as empty strings, false or null arrays through
 * the org.json opt accessors, so absent fields produce empty text rather than exceptions.
 */
package unnamed;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvirix.app.MainActivity;
import com.syvirix.app.R;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The argument handed to accept must be a LinearLayout; it is cast without a check and a different
 * type throws.
 */
public final class CardViewBuilder implements Consumer {
    /**
     * Selects the layout: 0 is the article, 1 the status card, and every other value the
     * upcoming-game card.
     */
    public final int kind;
    public final MainActivity activity;
    public final JSONObject data;

    public CardViewBuilder(MainActivity activity, JSONObject data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void accept(Object parent) {
        // Default is written first, but a switch matches by value, so only kinds other than 0 and
        // 1 reach it.
        switch (kind) {
            default: {
                addUpcomingGameCard((LinearLayout) parent, data);
                return;
            }

            // Card with status label, developer and platforms
            case 1: {
                LinearLayout layout = (LinearLayout) parent;

                // The label color depends on status: "soon" gets one color, and any other value,
                // including a missing one, gets the other.
                View label = WidgetFactory.createLabel(activity, data.optString("label"), "soon".equals(data.optString("status")) ? -30117 : -13315175);
                layout.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The genre caption is tinted with the parsed accent color after lightening, and
                // is clipped to one line with a trailing ellipsis.
                TextView genre = WidgetFactory.createCaption(activity, data.optString("genre"), WidgetFactory.lighten(WidgetFactory.parseColorOrDefault(data.optString("accent"))));
                genre.setMaxLines(1);
                genre.setEllipsize(TextUtils.TruncateAt.END);
                layout.addView(genre, WidgetFactory.createTopMarginParams(activity, 12));
                TextView title = WidgetFactory.createDisplayText(activity, data.optString("title"), 28.0f);
                WidgetFactory.applyTextStyle(title);
                layout.addView(title, WidgetFactory.createTopMarginParams(activity, 4));
                layout.addView(activity.createStyledText(data.optString("tagline"), 16.0f, -2498838, true), WidgetFactory.createTopMarginParams(activity, 8));
                // The info box is a rounded, bordered column; each addInfoRow call appends a
                // label/value row whose label text comes from labelFor.
                LinearLayout info = WidgetFactory.createPaddedColumn(activity, 0);
                info.setBackground(WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(activity, 14.0f), 318767103, WidgetFactory.dpToPx(activity, 1.0f)));
                activity.addInfoRow(info, activity.labelFor("dev"), data.optString("developer"));

                // Platform names are joined with " · ", e.g. ["PC","Switch"] gives "PC · Switch";
                // a missing array leaves the row value empty.
                JSONArray platforms = data.optJSONArray("platforms");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; platforms != null && i < platforms.length(); i++) {
                    if (i > 0) {
                        sb.append(" · ");
                    }
                    sb.append(platforms.optString(i));
                }

                activity.addInfoRow(info, activity.labelFor("platforms"), sb.toString());
                layout.addView(info, WidgetFactory.createTopMarginParams(activity, 18));
                // The footer is sub followed by " · note" only when note is non-empty, e.g. sub
                // "Q3" and note "beta" give "Q3 · beta"; with both missing the line is empty.
                layout.addView(activity.createStyledText(data.optString("sub") + (data.optString("note").isEmpty() ? "" : " · " + data.optString("note")), 14.0f, -6645085, false), WidgetFactory.createTopMarginParams(activity, 14));
                return;
            }

            // Article with body blocks and sources
            case 0: {
                LinearLayout layout = (LinearLayout) parent;

                // The kicker is limited to one line with an ellipsis so long kickers do not push
                // the title down.
                TextView kicker = WidgetFactory.createCaption(activity, data.optString("kicker"), -871100);
                kicker.setMaxLines(1);
                kicker.setEllipsize(TextUtils.TruncateAt.END);
                layout.addView(kicker);

                TextView title = WidgetFactory.createDisplayText(activity, data.optString("title"), 26.0f);
                WidgetFactory.applyTextStyle(title);
                layout.addView(title, WidgetFactory.createTopMarginParams(activity, 8));

                TextView dateLabel = WidgetFactory.createTextView(activity, data.optString("dateLabel"), 12.0f, -10592664, false);
                layout.addView(dateLabel, WidgetFactory.createTopMarginParams(activity, 8));

                // The dek is skipped when missing or empty, so no blank paragraph and margin are
                // added.
                if (!data.optString("dek").isEmpty()) {
                    layout.addView(activity.createStyledText(data.optString("dek"), 16.0f, -2498838, true), WidgetFactory.createTopMarginParams(activity, 14));
                }

                // Each body element is cast to JSONObject, and its type string picks the style and
                // top margin of the views it adds.
                ArrayList blocks = MainActivity.toObjectList(data.optJSONArray("body"));
                int blockCount = blocks.size();
                for (int i = 0; i < blockCount; i++) {
                    JSONObject block = (JSONObject) blocks.get(i);
                    String type = block.optString("type");
                    String text = block.optString("text");

                    // Only lead, p, h2, quote and list are recognised; a block with any other or
                    // missing type adds nothing.
                    if ("lead".equals(type)) {
                        layout.addView(activity.createStyledText(text, 16.0f, Color.WHITE, false), WidgetFactory.createTopMarginParams(activity, 16));
                    } else if ("p".equals(type)) {
                        layout.addView(activity.createStyledText(text, 15.0f, -3551268, false), WidgetFactory.createTopMarginParams(activity, 12));
                    } else if ("h2".equals(type)) {
                        layout.addView(activity.createTitle(text), WidgetFactory.createTopMarginParams(activity, 22));
                    } else if ("quote".equals(type)) {
                        // Quotes are styled text indented 14 dp at the start edge with the frame
                        // drawable behind them.
                        TextView quote = activity.createStyledText(text, 16.0f, Color.WHITE, true);
                        quote.setPaddingRelative(WidgetFactory.dpToPx(activity, 14.0f), WidgetFactory.dpToPx(activity, 4.0f), 0, WidgetFactory.dpToPx(activity, 4.0f));
                        quote.setBackground(activity.getDrawable(R.drawable.fg_frame));
                        layout.addView(quote, WidgetFactory.createTopMarginParams(activity, 14));
                    } else if ("list".equals(type)) {
                        // Each list item becomes its own bullet-prefixed paragraph; a list block
                        // without an items array adds nothing.
                        JSONArray items = block.optJSONArray("items");
                        for (int j = 0; items != null && j < items.length(); j++) {
                            layout.addView(activity.createStyledText("•  " + items.optString(j), 15.0f, -3551268, false), WidgetFactory.createTopMarginParams(activity, 6));
                        }
                    }
                }

                // The heading appears whenever the array is non-empty, even if every entry is then
                // skipped for not being an object.
                JSONArray sources = data.optJSONArray("sources");
                if (sources != null && sources.length() > 0) {
                    layout.addView(activity.createTitle(activity.labelFor("sources")), WidgetFactory.createTopMarginParams(activity, 26));
                    for (int i = 0; i < sources.length(); i++) {
                        JSONObject source = sources.optJSONObject(i);
                        if (source != null) {
                            String url = source.optString("url");
                            // Each row shows the source title and the URL's host and carries the
                            // full URL in a MainActionTask of kind 9; a URL without an authority
                            // gives a null host.
                            layout.addView(activity.createRow(R.drawable.ic_open, source.optString("title"), Uri.parse(url).getHost(), new MainActionTask(activity, url, 9)), WidgetFactory.createTopMarginParams(activity, 8));
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Builds the default-kind card: label row, genre, title, optional tagline, an info box with
     * developer and year, one paragraph per story entry, then a bell row.
     */
    private void addUpcomingGameCard(LinearLayout layout, JSONObject item) {
        final int accent = WidgetFactory.parseColorOrDefault(item.optString("accent"));

        ViewGroup row = WidgetFactory.createRowLayout(activity);
        // The label color depends on the testing flag: true gets one color, false or missing the
        // other.
        row.addView(WidgetFactory.createLabel(activity, item.optString("label"), item.optBoolean("testing") ? -871100 : -30117));
        layout.addView(row);

        TextView genre = WidgetFactory.createCaption(activity, item.optString("genre"), WidgetFactory.lighten(accent));
        genre.setMaxLines(1);
        genre.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(genre, WidgetFactory.createTopMarginParams(activity, 12));

        TextView title = WidgetFactory.createDisplayText(activity, item.optString("title"), 30.0f);
        WidgetFactory.applyTextStyle(title);
        layout.addView(title, WidgetFactory.createTopMarginParams(activity, 4));

        if (!item.optString("tagline").isEmpty()) {
            layout.addView(activity.createStyledText(item.optString("tagline"), 16.0f, -2498838, true), WidgetFactory.createTopMarginParams(activity, 8));
        }

        LinearLayout info = WidgetFactory.createPaddedColumn(activity, 0);
        info.setBackground(WidgetFactory.createRoundedBackground(-15066594, WidgetFactory.dpToPx(activity, 14.0f), 318767103, WidgetFactory.dpToPx(activity, 1.0f)));
        activity.addInfoRow(info, activity.labelFor("original"), item.optString("developer"));
        activity.addInfoRow(info, activity.labelFor("year"), item.optString("year"));
        layout.addView(info, WidgetFactory.createTopMarginParams(activity, 18));

        // The story array is looked up again on every pass; a missing array adds no paragraphs.
        for (int i = 0; item.optJSONArray("story") != null && i < item.optJSONArray("story").length(); i++) {
            layout.addView(activity.createStyledText(item.optJSONArray("story").optString(i), 15.0f, -3551268, false), WidgetFactory.createTopMarginParams(activity, 14));
        }

        // The closing row repeats the item's label next to the notReady text, using the bell icon.
        layout.addView(activity.buildIconRow(R.drawable.ic_bell, item.optString("label"), activity.labelFor("notReady"), -30117), WidgetFactory.createTopMarginParams(activity, 20));
    }
}
