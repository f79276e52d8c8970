/*
 * Binds a list of goals to rows that show the goal text and two result texts, reusing recycled
 * rows through a view holder stored in each row's tag. A goal whose first result is null or empty
 * is drawn on a dark grey row with its results hidden.
 */
package com.brametec.racingtester.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brametec.racingtester.R;
import com.brametec.racingtester.c.Goal;

import java.util.ArrayList;

public class GoalAdapter extends ArrayAdapter<Goal>{

    private Context context = null;
    private ArrayList<Goal> goals = null;

    public GoalAdapter(Context context, ArrayList<Goal> goals) {
        super(context, R.layout.goal_item, goals);
        this.context = context;
        this.goals = goals;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        Goal goal = goals.get(position);
        GoalViewHolder viewHolder;

        // New rows are inflated once and their child views cached in the holder, so recycled rows
        // skip the lookups.
        if(convertView==null){
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.goal_item, parent, false);
            viewHolder = new GoalViewHolder();
            viewHolder.goalText = (TextView) rowView.findViewById(R.id.tvGoal);
            viewHolder.resultsLayout = rowView.findViewById(R.id.resultsLayout);
            viewHolder.result1Text = (TextView) rowView.findViewById(R.id.tvResult1);
            viewHolder.result2Text = (TextView) rowView.findViewById(R.id.tvResult2);
            rowView.setTag(viewHolder);
        } else {
            // Every row this adapter creates carries a GoalViewHolder tag, which is what makes
            // this cast hold.
            viewHolder = (GoalViewHolder) convertView.getTag();
            rowView = convertView;
        }

        viewHolder.goalText.setText(goal.getGoalText());
        viewHolder.result1Text.setText(goal.getFirstResult());
        viewHolder.result2Text.setText(goal.getSecondResult());

        // Both branches set the background and the visibility explicitly, because a recycled row
        // may still carry the look of a different goal.
        if (goal.getFirstResult() != null && ! goal.getFirstResult().equals("")) {
            rowView.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.resultsLayout.setVisibility(View.VISIBLE);
        } else {
            rowView.setBackgroundColor(Color.DKGRAY);
            viewHolder.resultsLayout.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Holds one row's child views; the fields are private but the enclosing adapter can reach them
     * because the class is nested.
     */
    public static class GoalViewHolder {
        private TextView goalText = null;
        private View resultsLayout = null;
        private TextView result1Text = null;
        private TextView result2Text = null;
    }
}
