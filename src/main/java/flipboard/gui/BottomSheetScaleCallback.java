/*
 * On phones, shrinks the bottom sheet as it opens, from full size at progress 0 to 90% once
 * progress reaches total. It shifts the sheet so its top edge stays put, plus a slide of up to
 * 20dp, and dims the layout behind it while the sheet is between its rest positions. Tablets get
 * no transform.
 */
package flipboard.gui;

import android.graphics.Color;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.AppResources.ColorRes;
import app.util.DisplayUtil;
import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;
import flipboard.service.FlipboardManager;

public class BottomSheetScaleCallback extends BaseViewTransformer {
    @Override
    public void transformView(float progress, float old, float total, BottomSheetLayout bottomSheetLayout, View sheet) {
        if (!FlipboardManager.getInstance().isTabletDevice()) {
            float x = Math.min(progress / total, 1.0f);
            // Linear blend from 1 down to 0.9: progress at half of total gives x 0.5 and scale
            // 0.95.
            float scale = 1f - x + .9f * x;
            sheet.setScaleX(scale);
            sheet.setScaleY(scale);
            // At either end the dim is cleared and LAYER_TYPE_NONE is passed; any in-between
            // position sets the dim color and passes LAYER_TYPE_HARDWARE.
            if (progress == 0 || progress == bottomSheetLayout.getHeight()) {
                bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT);
                DisplayUtil.setViewMode(sheet, View.LAYER_TYPE_NONE);
            } else {
                bottomSheetLayout.setBackgroundColor(ContextCompat.getColor(sheet.getContext(), ColorRes.sheetDimBackground));
                DisplayUtil.setViewMode(sheet, View.LAYER_TYPE_HARDWARE);
            }
            // Scaling shrinks the view about its pivot, by default its centre, so the top moves
            // down by half the lost height; subtracting that half keeps the top fixed. Height 1000
            // at x 1: scale 0.9, translation 100, dY = -50 + 20dp.
            float translation = (1f - scale) * sheet.getHeight();
            float pixels = sheet.getContext().getResources().getDisplayMetrics().density * 20;
            float dY = -translation / 2 + pixels * x;
            sheet.setTranslationY(dY);
        }
    }
}
