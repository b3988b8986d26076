/*
 * Shows a two-page introduction in a ViewPager, one image and one button per page. The adapter
 * creates an InstructionFragment for each position and passes the position to it; on the first
 * page the button moves the pager to the second, and on the second it finishes the activity.
 */
package ixrilix.ebuff.com.ixrilix;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class ShowInstructions extends FragmentActivity {

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions);
        viewPager=findViewById(R.id.instPager);
        pagerAdapter=new SlidePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Builds a fresh fragment each time the pager needs a page; only positions 0 and 1 exist.
     */
    private class SlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            InstructionFragment frag=new InstructionFragment();
            frag.setActivity(position,viewPager,ShowInstructions.this);
            return frag;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Static so the system can recreate it with its no-argument constructor; its page comes from
     * its arguments, not from the outer activity.
     */
    public static class InstructionFragment extends Fragment
    {
        private int pos=0;
        private Activity activity;
        private ViewPager pager;
        /**
         * The position is also kept in the arguments, which a fragment that the pager restores
         * after a rotation or a process restart gets back without this call.
         */
        public void setActivity(int pos, ViewPager pager,Activity activity)
        {
            Bundle args=new Bundle();
            args.putInt("pos",pos);
            setArguments(args);
            this.pos=pos;
            this.activity=activity;
            this.pager=pager;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ViewGroup parent=(ViewGroup) inflater.inflate(R.layout.instruction_display,container,false);
            ImageView imageView=parent.findViewById(R.id.instImg);
            Button button=parent.findViewById(R.id.instB1);
            // Position, activity and pager are read again here instead of taken from the fields,
            // since a restored fragment never had setActivity called; the pager is found by id in
            // the hosting activity.
            pos=getArguments().getInt("pos");
            activity=getActivity();
            pager=activity.findViewById(R.id.instPager);
            // Position 0 is the first page; any other position is treated as the last page.
            if(pos==0)
            {
                imageView.setImageResource(R.mipmap.instr1);
                button.setText("Next");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pager.setCurrentItem(1);
                    }
                });
            }
            else
            {
                imageView.setImageResource(R.mipmap.instr2);
                button.setText("Lets Get Started");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
            }
            return parent;
        }
    }
}
