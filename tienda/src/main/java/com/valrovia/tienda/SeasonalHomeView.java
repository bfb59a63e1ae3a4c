/*
 * Builds a Christmas section for the home screen from a collection object. render filters the
 * products, asks SeasonalPolicy whether the section may appear, then builds a hero block with two
 * buttons and a horizontally scrolling row of product cards. Every click is passed back through
 * the category and product callbacks or the personalize runnable given at construction, so the
 * view never navigates by itself. The view stays GONE until a render succeeds, and each render
 * first discards earlier content, so it can be called again with new data.
 */
package com.valrovia.tienda;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SeasonalHomeView extends LinearLayout {
    /**
     * Callback that receives a numeric id: the category id for the hero button, or a product id
     * for each card.
     */
    interface Open { void show(int id); }
    private static final int INK = 0xff25332d, FOREST = 0xff24483c, PAPER = 0xfff7f5ef, GOLD = 0xffd8c19b;
    private final Open category, product;
    private final Runnable personalize;

    SeasonalHomeView(Context context, Open category, Open product, Runnable personalize) {
        super(context);
        this.category = category;
        this.product = product;
        this.personalize = personalize;
        setOrientation(VERTICAL);
        // Hidden from the start so nothing shows before render has accepted data.
        setVisibility(GONE);
    }

    /**
     * Returns true only when the section was built and made visible. On null input, an appearance
     * other than christmas, a missing category id or no valid products it returns false and leaves
     * the view empty and GONE.
     */
    boolean render(JSONObject collection) {
        // Clearing and hiding first means a rejected render never leaves cards from an earlier
        // call on screen.
        removeAllViews();
        setVisibility(GONE);
        JSONObject featured = collection == null ? null : collection.optJSONObject("collection");
        JSONArray raw = collection == null ? null : collection.optJSONArray("products");
        // optInt gives 0 when the key is absent, and SeasonalPolicy.active rejects 0.
        int category = featured == null ? 0 : featured.optInt("category_id");
        // Keep at most six valid products for the carousel.
        JSONArray products = new JSONArray();
        if (raw != null) for (int i = 0; i < raw.length() && products.length() < 6; i++) {
            JSONObject item = raw.optJSONObject(i);
            // The -1 default makes a missing price_cents fail the policy's non-negative check, so
            // such items are skipped. Skipped entries do not count toward the limit of six.
            if (item != null && SeasonalPolicy.product(item.optInt("id"), item.optString("name"), item.optString("image"), item.optLong("price_cents", -1))) products.put(item);
        }
        if (!SeasonalPolicy.active(collection == null ? null : collection.optString("appearance"), category, products.length())) return false;

        LinearLayout hero = new LinearLayout(getContext());
        hero.setOrientation(VERTICAL);
        hero.setPadding(dp(20), dp(24), dp(20), dp(20));
        hero.setBackground(surface(PAPER, 18, GOLD));
        hero.addView(label("Edición Navidad", 11, FOREST, true));
        space(hero, 12);
        hero.addView(label("Un regalo pensado para alguien único.", 27, INK, true));
        space(hero, 12);
        hero.addView(label("Piezas personalizadas en 3D para regalar, decorar y hacer especial cada encuentro.", 14, 0xff626b66, false));
        space(hero, 16);
        // The lambda captures the local category id; the field needs this. because the local int
        // shadows it.
        hero.addView(action("Descubrir regalos", () -> this.category.show(category), true));
        space(hero, 8);
        hero.addView(action("Personalizar mi pieza", personalize, false));
        space(hero, 10);
        hero.addView(label("Fabricación bajo pedido y atención personalizada", 12, 0xff626b66, false));
        addView(hero);
        space(this, 20);
        addView(label("Regalos con significado", 20, INK, true));
        space(this, 12);

        HorizontalScrollView scroller = new HorizontalScrollView(getContext());
        scroller.setHorizontalScrollBarEnabled(true);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.TOP);
        // Prices arrive as whole cents and are shown in the es-ES currency format, so 1999 is
        // divided to 19.99 before formatting.
        NumberFormat money = NumberFormat.getCurrencyInstance(new Locale("es", "ES"));
        for (int i = 0; i < products.length(); i++) {
            JSONObject item = products.optJSONObject(i);
            int id = item.optInt("id");
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setPadding(dp(10), dp(10), dp(10), dp(12));
            card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1824483c), surface(0xffffffff, 12, GOLD), null));
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(image, new LayoutParams(-1, dp(142)));
            Images.load(image, item.optString("image"));
            space(card, 10);
            TextView title = I18n.literal(label(item.optString("name"), 14, INK, true));
            card.addView(title);
            space(card, 6);
            long price = item.optLong("price_cents");
            // A zero price passes the policy but shows the text Ver producto instead of an amount.
            // from_price adds Desde only when there is an amount.
            String priceText = price > 0 ? money.format(price / 100.0) : "Ver producto";
            if (price > 0 && item.optBoolean("from_price")) priceText = "Desde " + priceText;
            long oldPrice = item.optLong("normal_price_cents");
            // The struck-through old price appears only above a positive, lower current price. For
            // example, a normal price of 2500 over 1999 is shown; 1999 over 1999 is not.
            if (oldPrice > price && price > 0) {
                TextView old = I18n.literal(label(money.format(oldPrice / 100.0), 12, 0xff626b66, false));
                old.setPaintFlags(old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                card.addView(old);
            }
            card.addView(label(priceText, 15, FOREST, true));
            space(card, 8);
            card.addView(label("Ver producto", 12, FOREST, true));
            card.setFocusable(true);
            // id is a fresh local on each iteration, so each card opens its own product.
            card.setOnClickListener(view -> product.show(id));
            // Cards have a fixed 166 dp width and wrap their height; the end margin spaces them
            // inside the scrolling row.
            LayoutParams itemLayout = new LayoutParams(dp(166), -2);
            itemLayout.setMarginEnd(dp(12));
            row.addView(card, itemLayout);
        }
        scroller.addView(row);
        addView(scroller, new LayoutParams(-1, -2));
        space(this, 12);
        // Made visible only after every child has been added.
        setVisibility(VISIBLE);
        return true;
    }

    /**
     * Full-width button. The primary style has a filled FOREST surface with white text; the other
     * is transparent with a GOLD outline and FOREST text.
     */
    private Button action(String text, Runnable run, boolean primary) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(getResources().getFont(R.font.poppins_regular));
        button.setTextColor(primary ? 0xffffffff : FOREST);
        button.setMinHeight(dp(50));
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x22ffffff : 0x1824483c), surface(primary ? FOREST : 0x00000000, 10, primary ? FOREST : GOLD), null));
        button.setOnClickListener(view -> run.run());
        button.setLayoutParams(new LayoutParams(-1, -2));
        return button;
    }
    private TextView label(String text, int size, int color, boolean bold) { TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setTypeface(getResources().getFont(bold ? R.font.poppins_extra_bold : R.font.poppins_regular)); view.setLineSpacing(dp(2), 1); return view; }
    /**
     * Adds a spacer one pixel wide whose height is the given dp, giving vertical gaps in vertical
     * layouts.
     */
    private void space(LinearLayout parent, int dp) { parent.addView(new android.view.View(getContext()), new LayoutParams(1, dp(dp))); }
    private GradientDrawable surface(int color, int radius, int stroke) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); drawable.setStroke(dp(1), stroke); return drawable; }
    /**
     * Converts dp to pixels with the display density, rounded; for example, 20 dp at density 2.5
     * is 50 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
