/*
 * Checks the two-page instructions pager: the first page's Next button turns to the second page,
 * and the second page's button closes the screen, also after the activity is recreated. The button
 * helper finds a page's button by its image rather than by child index, because the pager's
 * children are views, not pages in order.
 */
package ixrilix.ebuff.com.ixrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowInstructionsTest {

    /**
     * A page counts as the first page when its image was created from instr1; any other child is
     * taken as the second page, which holds with two pages.
     */
    private static Button button(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            Button button = pager.getChildAt(i).findViewById(R.id.instB1);
            ImageView image = pager.getChildAt(i).findViewById(R.id.instImg);
            boolean first = shadowOf(image.getDrawable()).getCreatedFromResId() == R.mipmap.instr1;
            // first is true only for the instr1 page, so page 0 matches it and any other page
            // number matches the other child.
            if (first == (page == 0)) {
                return button;
            }
        }
        // Reached when no laid-out child matches the requested page.
        throw new AssertionError("no page " + page);
    }

    @Test
    public void nextTurnsToPageTwoWhoseButtonCloses() {
        ShowInstructions instructions = Robolectric.buildActivity(ShowInstructions.class).setup().get();
        ViewPager pager = instructions.findViewById(R.id.instPager);
        // Exactly two pages, so the helper's first-or-other test covers them all.
        assertEquals(2, pager.getAdapter().getCount());
        Button next = button(pager, 0);
        assertEquals("Next", next.getText().toString());
        next.performClick();
        assertEquals(1, pager.getCurrentItem());

        Button start = button(pager, 1);
        assertEquals("Lets Get Started", start.getText().toString());
        start.performClick();
        assertTrue(instructions.isFinishing());
    }

    @Test
    public void pagesKeepTheirPlaceAndButtonsAfterTheScreenIsRecreated() {
        // recreate() tears the activity down and builds it again, so this checks that the rebuilt
        // pages still have their buttons wired.
        ShowInstructions instructions = Robolectric.buildActivity(ShowInstructions.class).setup().recreate().get();
        ViewPager pager = instructions.findViewById(R.id.instPager);
        button(pager, 0).performClick();
        assertEquals(1, pager.getCurrentItem());
        button(pager, 1).performClick();
        assertTrue(instructions.isFinishing());
    }
}
