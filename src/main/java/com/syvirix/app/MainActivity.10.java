package com.syvirix.app;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.DownloadItem;
import unnamed.NewsTask;
import unnamed.PullToRefreshLayout;
import unnamed.ImageCache;
import unnamed.ShimmerProgressBar;
import unnamed.DownloadWatchdog;
import unnamed.RoundOutlineProvider;
import unnamed.WeightedLinearLayoutParams;
import unnamed.AuthScreens;
import unnamed.TaskRunnable2;
import unnamed.MainActionTask;
import unnamed.Ui;
import unnamed.DeviceAttestation;
import unnamed.ImageLoader;
import unnamed.DownloadToggleTask;

public class MainActivity extends Activity {

    /**
     * Order matters: index 0 must stay "all", since the board loop starts at index 1 and the chip
     * rail always shows "all" even when it has no games. Chips and boards appear in this order.
     */
    public static final String[] CATEGORIES =
            {"all", "free", "shooter", "rpg", "horror", "action", "racing", "openworld"};

    public PullToRefreshLayout refreshLayout;
    public int currentTab;
    public FrameLayout rootFrame;
    public String currentSlug;
    public ScrollView scrollView;
    /**
     * Volatile, so a read on any thread sees the latest write from any other thread.
     */
    public volatile long lastProgressAt;
    public String searchQuery;
    public String statusText;
    public LinearLayout contentLayout;
    public String pendingSlug;
    public String lastScreen;
    public boolean loading;
    public JSONObject catalog;
    public JSONObject updateInfo;
    public long lastBackPressAt;
    public long startedAt;
    public long lastCatalogFetchAt;
    public String languageCode;
    public JSONObject settings2; // ecran acasa
    public HorizontalScrollView chipScroll;
    public LinearLayout tabBar;
    public final ThreadPoolExecutor executor;
    public final Handler mainHandler;
    public final AuthScreens accountHelper;
    public JSONObject accountInfo;
    public final HashSet activeSlugs;
    public final HashSet installedSlugs;
    public final HashMap detailCache;
    public final HashMap lastStateByKey;
    public final HashMap progressViews;
    public final DownloadWatchdog hideTask;
    public String genreFilter;

    /**
     * Appends the home sections to into in a fixed order. When settings2 is null it returns and
     * leaves into unchanged. Missing arrays in settings2 become empty lists, so their sections are
     * skipped.
     */
    public final void populateHome(LinearLayout into) {
        JSONObject s = settings2;
        if (s == null) return;
        ArrayList upcoming =
                toObjectList(s.optJSONArray("upcoming"));
        ArrayList world =
                toObjectList(s.optJSONArray("world"));
        ArrayList news =
                toObjectList(s.optJSONArray("news"));
        ArrayList chart =
                toObjectList(s.optJSONArray("chart"));

        ArrayList upcomingFiltered = new ArrayList();
        ArrayList freeOnes = new ArrayList();
        for (int i = 0, n = upcoming.size(); i < n; i++) {
            JSONObject g = (JSONObject) upcoming.get(i);
            boolean match;
            if ("all".equals(genreFilter)) match = true;
            else if ("free".equals(genreFilter)) match = g.optBoolean("free");
            else match = tagsFor(g.optString("genre")).contains(genreFilter);
            if (match) upcomingFiltered.add(g);
            // Free games are collected from the whole upcoming list, not only from matches,
            // because the free rail shows only under "all".
            if (g.optBoolean("free")) freeOnes.add(g);
        }

        // 1) "Jocuri free" — doar pe Acasa. Un singur joc primeste un card mare,
        //    mai multe un rand orizontal de game-card.
        if ("all".equals(genreFilter) && !freeOnes.isEmpty()) {
            addSection(into, getString(R.string.free_to_play), getString(R.string.free_rail_sub));
            if (freeOnes.size() == 1) {
                JSONObject g = (JSONObject) freeOnes.get(0);
                // The price text checks free first, then uses label for testing games or an empty
                // etaLabel. Otherwise it keeps etaLabel.
                String price = g.optString("etaLabel");
                if (g.optBoolean("free")) price = getString(R.string.st_free);
                else if (g.optBoolean("testing") || price.isEmpty()) price = g.optString("label");
                int priceColor = g.optBoolean("free") ? -13315175
                        : g.optBoolean("testing") ? -871100 : -30117;
                TextView priceTv = Ui.label(this, price, priceColor);
                String slug = g.optString("slug");
                String title = g.optString("title");
                Ui.parseColor(g.optString("accent"));
                View one = buildFeatureCard("upcover", slug, title,
                        g.optString("sub", g.optString("genre")), priceTv, null, new NewsTask(this, g, 2));
                // Screen readers get the title and the price, joined by a comma.
                one.setContentDescription(g.optString("title") + ", " + priceTv.getText());
                into.addView(one, newCardParams());
            } else {
                LinearLayout row2 = addHorizontalRow(into);
                int free2W = Ui.dp(this, 150);
                for (int i = 0, n = freeOnes.size(); i < n; i++) {
                    JSONObject g = (JSONObject) freeOnes.get(i);
                    LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(free2W, -2);
                    fLp.setMarginEnd(Ui.dp(this, 14));
                    row2.addView(buildGameCard(free2W, g), fLp);
                }
            }
        }

        // 3) Upcoming: titlul sectiunii, chip-urile pe genuri, apoi randul de game-card filtrat
        if (!upcoming.isEmpty()) {
            // Under a genre filter, the heading reuses that genre's chip label. It still shows
            // when nothing matches, and the empty message below then fills the section.
            addSection(into, "all".equals(genreFilter) ? labelFor("soon") : getString(genreChipRes(genreFilter)),
                    labelFor("soonLead"));
        }

        if (!upcoming.isEmpty()) {
            HorizontalScrollView chipRail = new HorizontalScrollView(this);
            chipRail.setHorizontalScrollBarEnabled(false);
            chipRail.setOverScrollMode(View.OVER_SCROLL_NEVER);
            chipRail.setClipToPadding(false);
            LinearLayout chips = Ui.row(this);
            chips.setPadding(Ui.dp(this, 20), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 4));
            chipRail.addView(chips);
            for (String cat : CATEGORIES) {
                // A genre chip is hidden when no upcoming game counts for it, so a filter can
                // never be picked from an empty rail.
                if (!"all".equals(cat) && countGenre(cat, upcoming) == 0) continue;
                boolean sel = cat.equals(genreFilter);
                TextView chip = Ui.text(this, getString(genreChipRes(cat)), 13, sel ? -15461872 : -6645085, true);
                chip.setGravity(Gravity.CENTER);
                chip.setMinHeight(Ui.dp(this, 36));
                chip.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
                chip.setBackground(Ui.ripple(sel
                        ? Ui.rounded(-871100, Ui.dp(this, 99), 0, 0)
                        : Ui.rounded(-15066594, Ui.dp(this, 99), 318767103, Ui.dp(this, 1)), Ui.dp(this, 99)));
                chip.setClickable(true); chip.setFocusable(true); chip.setSelected(sel);
                chip.setContentDescription(getString(genreChipRes(cat)));
                Ui.onTap(chip, new MainActionTask(this, cat, 7));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.setMarginEnd(Ui.dp(this, 8));
                chips.addView(chip, lp);
            }
            // Only the rail from the latest call is kept here, and each rebuild overwrites it.
            chipScroll = chipRail;
            LinearLayout.LayoutParams railLp = new WeightedLinearLayoutParams(-1, -2);
            railLp.topMargin = Ui.dp(this, 8);
            into.addView(chipRail, railLp);
        }

        if (!upcomingFiltered.isEmpty()) {
            LinearLayout uRow = addHorizontalRow(into);
            int uW = Ui.dp(this, 150);
            for (int i = 0, n = upcomingFiltered.size(); i < n; i++) {
                JSONObject g = (JSONObject) upcomingFiltered.get(i);
                LinearLayout.LayoutParams uLp = new LinearLayout.LayoutParams(uW, -2);
                uLp.setMarginEnd(Ui.dp(this, 14));
                uRow.addView(buildGameCard(uW, g), uLp);
            }
        } else if (!upcoming.isEmpty()) {
            TextView empty = Ui.text(this, getString(R.string.filter_none), 14, -6645085, false);
            empty.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 6));
            into.addView(empty);
        }

        // 4) Boards — 2 coloane pe toata latimea, card 16:9,
        // rand nou la fiecare 2 genuri.
        if (!upcoming.isEmpty()) {
            addSection(into, getString(R.string.boards_title), getString(R.string.boards_sub));

            int gapX = Ui.dp(this, 12);
            // Two columns share the width left after 20dp padding on each side and one gap. For
            // example, on a 1080px screen with 40dp = 110px and a 12dp gap = 33px, the column is
            // (1080 - 110 - 33) / 2 = 468px.
            int colW = (screenWidth() - Ui.dp(this, 40) - gapX) / 2;
            // Multiplying before dividing keeps integer precision: 468 * 9 / 16 = 263px.
            int cardH = colW * 9 / 16; // 16:9

            LinearLayout board = Ui.column(this, 0);
            board.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), 0);
            // count excludes "all", which is why the loop reads CATEGORIES[i + 1].
            int count = CATEGORIES.length - 1, shown = 0;
            LinearLayout line = null;
            for (int i = 0; i < count; i++) {
                String cat = CATEGORIES[i + 1];
                int n = countGenre(cat, upcoming);
                if (n == 0) continue;
                // A new row starts before the first card and after every second one. shown counts
                // rows, so only the first row has no top margin and later rows get 12dp.
                if (line == null || line.getChildCount() == 2) {
                    line = Ui.row(this);
                    line.setGravity(Gravity.TOP);
                    board.addView(line, Ui.margin(this, shown++ == 0 ? 0 : 12));
                }

                FrameLayout bCard = new FrameLayout(this);
                bCard.setBackground(Ui.rounded(-15066594, Ui.dp(this, 14), 0, 0));
                bCard.setClipToOutline(true);
                ImageView bImg = new ImageView(this);
                bImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                bImg.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                bCard.addView(bImg, new FrameLayout.LayoutParams(-1, -1));
                String slug;
                switch (cat) {
                    case "shooter": slug = "military-night"; break;
                    case "rpg": slug = "fantasy-dragon"; break;
                    case "horror": slug = "haunted-mansion"; break;
                    case "action": slug = "gothic-rooftops"; break;
                    case "racing": slug = "street-racing"; break;
                    case "openworld": slug = "sunset-city"; break;
                    case "free": slug = "controller-neon"; break;
                    default: slug = "esports-arena"; break;
                }
                ImageCache.loadBackground(this, bImg, slug, colW);
                int tint;
                switch (cat) {
                    case "shooter": tint = -1455752; break;
                    case "rpg": tint = -871100; break;
                    case "horror": tint = -5215233; break;
                    case "action": tint = -11746561; break;
                    case "racing": tint = -13703514; break;
                    case "openworld": tint = -30117; break;
                    case "free": tint = -13315175; break;
                    default: tint = -1; break;
                }
                View scrim = Ui.gradientScrim(this, false, Ui.withAlpha(tint, 0x22), 856427534, -653521906);
                bCard.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
                bCard.setForeground(Ui.rounded(0, Ui.dp(this, 14), Ui.withAlpha(tint, 0x55), Ui.dp(this, 1)));

                LinearLayout lbl = Ui.column(this, 12);
                lbl.setGravity(Gravity.BOTTOM);
                // Upper-casing uses the locale from DeviceAttestation.primaryLocale, so case
                // mapping follows that locale rather than the default one.
                TextView head = Ui.display(this, getString(genreChipRes(cat)).toUpperCase(DeviceAttestation.primaryLocale(this)), 20);
                head.setMaxLines(1);
                lbl.addView(head);
                // The first n picks the plural form and the second fills the number into the text.
                String sub = getResources().getQuantityString(R.plurals.games_count, n, n);
                TextView subTv = Ui.text(this, sub, 12, tint, true);
                subTv.setMaxLines(1);
                subTv.setEllipsize(TextUtils.TruncateAt.END);
                lbl.addView(subTv, Ui.margin(this, 2));
                bCard.addView(lbl, new FrameLayout.LayoutParams(-1, -1));
                bCard.setContentDescription(getString(genreChipRes(cat)) + ", " + sub);
                bCard.setClickable(true); bCard.setFocusable(true);
                Ui.onTap(bCard, new MainActionTask(this, cat, 8));
                Ui.press(bCard);
                Ui.lift(bCard, tint, 8);

                LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(colW, cardH);
                // A row with one child is receiving its second card. Only that card gets the gap,
                // so two columns plus one gap fill the padded width exactly.
                if (line.getChildCount() == 1) {
                    bLp.setMarginStart(gapX);
                }
                line.addView(bCard, bLp);
            }
            into.addView(board);
        }

        // 5) Enters the world — randul de store-tiles (reuse buildCard)
        if (!world.isEmpty()) {
            addSection(into, labelFor("world"), labelFor("worldLead"));
            LinearLayout row = addHorizontalRow(into);
            // The tile is 300dp or 80% of the screen width, whichever is smaller. On a 1080px
            // screen where 300dp = 825px, 80% is 864px, so 825px is used.
            final int W = Math.min(Ui.dp(this, 300), screenWidth() * 80 / 100);
            for (int i = 0, n = world.size(); i < n; i++) {
                JSONObject g = (JSONObject) world.get(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(W, -2);
                lp.setMarginEnd(Ui.dp(this, 14));
                row.addView(buildCard("world", g.optString("slug"), g.optString("title"),
                        g.optString("accent"), g.optString("label"),
                        "soon".equals(g.optString("status")) ? -30117 : -13315175,
                        g.optString("genre"), g.optString("sub")
                                + (g.optString("note").isEmpty() ? "" : " · " + g.optString("note")),
                        W, new NewsTask(this, g, 0)), lp);
            }
        }

        // 6) Top Steam dupa varful de jucatori — primele 5, bara de fundal
        // proportionala cu varful primului din lista.
        if (!chart.isEmpty()) {
            addSection(into, labelFor("chart"), labelFor("chartNote"));
            LinearLayout chartList = Ui.column(this, 0);
            chartList.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), 0);
            // Bars scale against the first entry's peak, so the list is expected to be sorted by
            // peak, highest first. The floor of 1 avoids dividing by zero when that peak is
            // missing or 0.
            long topPeak = Math.max(1L, ((JSONObject) chart.get(0)).optLong("peak"));
            // At most five rows are shown, whatever the chart's length.
            for (int i = 0; i < Math.min(5, chart.size()); i++) {
                JSONObject g = (JSONObject) chart.get(i);
                FrameLayout cRow = new FrameLayout(this);
                cRow.setBackground(Ui.rounded(-15066594, Ui.dp(this, 14), 318767103, Ui.dp(this, 1)));
                cRow.setClipToOutline(true);
                View fill = new View(this);
                fill.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{579501311, 776984319}));
                // The share is clamped to between 0.04 and 1. A larger peak than the first fills
                // the row, and a zero peak still leaves a thin bar. For example, 120000 / 500000
                // gives 0.24, which on a 970px content width is about 233px.
                float share = Math.max(0.04f, Math.min(1.0f, (float) g.optLong("peak") / topPeak));
                cRow.addView(fill,
                        new FrameLayout.LayoutParams(Math.round((screenWidth() - Ui.dp(this, 40)) * share), -1, Gravity.START));

                LinearLayout inner = Ui.row(this);
                inner.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
                int rank = g.optInt("rank");
                // optInt gives 0 when rank is absent, and it is widened to double for
                // formatNumber.
                double rankValue = rank;
                TextView rankTv = Ui.text(this, Ui.formatNumber(this, rankValue, 0), 18, rank <= 3 ? -30117 : -6645085, true);
                rankTv.setGravity(Gravity.CENTER);
                inner.addView(rankTv, new LinearLayout.LayoutParams(Ui.dp(this, 28), -2));
                ImageView thumb = new ImageView(this);
                FrameLayout thumbFrame = Ui.thumbnail(this, g.optString("name"), -1455752, 8, thumb);
                // The image is fetched only when img is true. Otherwise the thumbnail frame built
                // from the name stays as it is.
                if (g.optBoolean("img")) {
                    ImageLoader.load(this, "steam", String.valueOf(g.optLong("appid")), imageBaseUrl(), thumb, Ui.dp(this, 92));
                }
                LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(Ui.dp(this, 84), Ui.dp(this, 39));
                tLp.setMarginStart(Ui.dp(this, 6));
                inner.addView(thumbFrame, tLp);

                LinearLayout texts = Ui.column(this, 0);
                texts.setPaddingRelative(Ui.dp(this, 12), 0, Ui.dp(this, 8), 0);
                TextView nameTv = Ui.text(this, g.optString("name"), 14, -1, true);
                nameTv.setMaxLines(1);
                nameTv.setEllipsize(TextUtils.TruncateAt.END);
                texts.addView(nameTv);
                JSONArray genres = g.optJSONArray("genres");
                // Only the first genre is shown. For free games the free label is appended, or
                // stands alone when there is no genre.
                String meta = genres != null && genres.length() > 0 ? genres.optString(0) : "";
                if (g.optBoolean("free")) {
                    meta = meta.isEmpty() ? labelFor("free") : meta + " · " + labelFor("free");
                }
                // With empty meta the second text line is left out entirely.
                if (!meta.isEmpty()) {
                    TextView metaTv = Ui.text(this, meta, 11, -6645085, false);
                    metaTv.setMaxLines(1);
                    metaTv.setEllipsize(TextUtils.TruncateAt.END);
                    texts.addView(metaTv);
                }
                inner.addView(texts, Ui.fillWeight());

                LinearLayout peakCol = Ui.column(this, 0);
                peakCol.setGravity(Gravity.END);
                peakCol.addView(Ui.text(this, Ui.formatNumber(this, g.optLong("peak"), 0), 14, -1, true));
                peakCol.addView(Ui.text(this, labelFor("peak"), 10, -10592664, false));
                inner.addView(peakCol);
                cRow.addView(inner, new FrameLayout.LayoutParams(-1, -2));
                cRow.setContentDescription(Ui.formatNumber(this, rankValue, 0) + ". " + g.optString("name") + ", "
                        + Ui.formatNumber(this, g.optLong("peak"), 0) + " " + labelFor("peak"));
                chartList.addView(cRow, Ui.margin(this, i == 0 ? 0 : 8));
            }
            into.addView(chartList);
        }

        // 7) News — randul de image-tiles (reuse buildCard)
        if (!news.isEmpty()) {
            addSection(into, labelFor("news"), labelFor("newsLead"));
            LinearLayout row = addHorizontalRow(into);
            final int nW = Math.min(Ui.dp(this, 300), screenWidth() * 80 / 100);
            for (int i = 0, n = news.size(); i < n; i++) {
                JSONObject g = (JSONObject) news.get(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(nW, -2);
                lp.setMarginEnd(Ui.dp(this, 14));
                // The image tile is used unless image is explicitly false, since a missing key
                // counts as true.
                row.addView(buildCard(g.optBoolean("image", true) ? "newsimg" : null,
                        g.optString("slug"), g.optString("title"), "#5ee7ff",
                        g.optString("kicker"), -871100, null, g.optString("dateLabel"), nW,
                        new NewsTask(this, g, 1)), lp);
            }
        }
    }

    /** Un rand de download: chip-ul animat cu progresul in stanga,
     *  pauza si cancel in dreapta. */
    public final LinearLayout buildDownloadItem(final DownloadItem job, int accent) {
        LinearLayout row = Ui.row(this);
        FrameLayout chip = new FrameLayout(this);
        ShimmerProgressBar bar = Ui.shimmerBar(this, accent);
        // The bar starts at the job's current progress, so a rebuilt row does not flash empty.
        bar.setProgress(job.getProgress());
        chip.addView(bar, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout labels = Ui.column(this, 0);
        labels.setGravity(Gravity.CENTER);
        labels.setPadding(Ui.dp(this, 18), 0, Ui.dp(this, 18), 0);
        // State 2 reads as paused and 3 as stopped. Any other state shows installing or
        // downloading, depending on job.installing.
        TextView head = Ui.text(this,
                getString(job.state == 2 ? R.string.paused
                        : job.state == 3 ? R.string.dl_stopped
                        : job.installing ? R.string.installing_head : R.string.downloading),
                15, -1, true);
        head.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        head.setGravity(Gravity.CENTER);
        head.setTag("head");
        head.setShadowLayer(Ui.dp(this, 4), 0, 0, -1728053248);
        labels.addView(head);
        TextView tip = Ui.text(this, getDisplayName(job), 12,
                job.state == 3 ? -298619 : -420548104, false);
        tip.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tip.setGravity(Gravity.CENTER);
        tip.setMaxLines(2);
        tip.setEllipsize(TextUtils.TruncateAt.END);
        tip.setLineSpacing(0, 0.92f);
        tip.setShadowLayer(Ui.dp(this, 4), 0, 0, -1728053248);
        labels.addView(tip);
        chip.addView(labels, new FrameLayout.LayoutParams(-1, -1));
        Ui.lift(chip, accent, 8);
        chip.setOutlineProvider(new RoundOutlineProvider(0));
        // Width 0 with weight 1 gives the chip all the space left after the two fixed 52dp buttons
        // and their margins.
        row.addView(chip, new LinearLayout.LayoutParams(0, Ui.dp(this, 66), 1.0f));

        // Paused and stopped both show the resume action. The toggle task receives the same flag,
        // so both states act alike when tapped.
        boolean paused = job.state == 2
                || job.state == 3;
        ImageView pause = Ui.icon(this, paused ? R.drawable.ic_download : R.drawable.ic_pause,
                getString(paused ? R.string.resume_download : R.string.pause_download),
                paused ? -15987698 : -1);
        if (paused) pause.setBackground(Ui.ripple(Ui.gradientTrack(Ui.dp(this, 99)), Ui.dp(this, 99)));
        Ui.press(pause);
        Ui.onTap(pause, new DownloadToggleTask(this, paused, job, 0));
        LinearLayout.LayoutParams pLp = new WeightedLinearLayoutParams(Ui.dp(this, 52), Ui.dp(this, 52));
        pLp.setMarginStart(Ui.dp(this, 10));
        row.addView(pause, pLp);

        ImageView cancel = Ui.icon(this, R.drawable.ic_close,
                getString(R.string.cancel_download), -6645085);
        Ui.press(cancel);
        Ui.onTap(cancel, new TaskRunnable2(this, job, 7));
        LinearLayout.LayoutParams cLp = new WeightedLinearLayoutParams(Ui.dp(this, 52), Ui.dp(this, 52));
        cLp.setMarginStart(Ui.dp(this, 8));
        row.addView(cancel, cLp);

        // Order matters here. The list for job.id is read right after registerBinding and appended
        // to with no null check, so it throws NullPointerException if no list exists under that
        // id.
        registerBinding(job.id, bar, tip, job.state);
        List binds = (List) detailCache.get(job.id);
        binds.add(new View[]{null, head});
        return row;
    }

}
