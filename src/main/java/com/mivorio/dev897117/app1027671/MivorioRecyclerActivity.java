/*
 * Builds the dashboard grid. onCreate inflates R.layout.dashboard and fills its RecyclerView with
 * one row per name in R.array.activity_000_classes. The adapter labels each row from TrackLabels
 * by position, and a tap resolves the row's current position and calls openEntry. openEntry loads
 * the named class by reflection from the app's package and then either starts it or calls its
 * runIntent(Context).
 */
package com.mivorio.dev897117.app1027671;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A screen whose content is a grid of the dashboard entries: the classes named in
 * R.array.activity_000_classes. Tapping an entry starts its activity, or runs its
 * runIntent(Context) when the class is not an activity (the market link).
 */
public class MivorioRecyclerActivity extends AppCompatActivity
{
    protected RecyclerView recyclerView;

    public String[] getDashboardActivityNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        // The adapter keeps the array read here, while openEntry reads the resource again; both
        // come from the same resource, so the positions match.
        recyclerView.setAdapter(new EntryAdapter(getDashboardActivityNames()));
    }

    /**
     * Opens the dashboard entry at the given index.
     */
    protected void openEntry(int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException, which is not caught.
        String name = getDashboardActivityNames()[index];
        Analytics.logEvent("Dashboard", "Open", name);
        try {
            // e.g. the name "Audio588503" in package p loads p.Audio588503.
            Class<?> entryClass = Class.forName(getPackageName() + "." + name);
            // An Activity subclass is started with an explicit Intent; any other class needs a
            // public no-argument constructor and a public runIntent(Context).
            if (android.app.Activity.class.isAssignableFrom(entryClass)) {
                startActivity(new Intent(this, entryClass));
            } else {
                entryClass.getMethod("runIntent", Context.class).invoke(entryClass.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class, constructor or method, or a runIntent that throws (wrapped in
            // InvocationTargetException), shows the entry's name in a toast.
            Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
        }
    }

    private static final class EntryHolder extends RecyclerView.ViewHolder {
        final TextView title;

        EntryHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.dashboard_title);
        }
    }

    private final class EntryAdapter extends RecyclerView.Adapter<EntryHolder> {
        private final String[] names;

        EntryAdapter(String[] names) {
            this.names = names;
        }

        @Override
        public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_row, parent, false);
            final EntryHolder holder = new EntryHolder(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, and NO_POSITION during layout changes is
                    // ignored.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                        openEntry(position);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(EntryHolder holder, int position) {
            // The label is looked up in TrackLabels by position, not taken from names.
            holder.title.setText(TrackLabels.getLabel(MivorioRecyclerActivity.this, position));
        }

        @Override
        public int getItemCount() {
            return names.length;
        }
    }
}
