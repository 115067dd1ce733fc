/*
 * Overlays title rows on a wrapped adapter. setSections sorts the sections and precomputes each
 * title's row in the combined list; item count, view type and binding then map each combined row
 * either to a section or, by subtracting the titles up to it, to the wrapped adapter's position.
 * Sections beyond the wrapped adapter's count are kept but not shown.
 */
package com.vellevo.recarga.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellevo.recarga.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wraps an adapter and inserts a title row before given positions of it. The wrapped adapter's
 * view types are passed through unchanged, so it may keep switching on getItemViewType of its
 * holders; header rows use a type of their own.
 */
public class SimpleSectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Type of title rows; it must differ from every type the wrapped adapter returns, or that
     * adapter's rows would be built as titles.
     */
    private static final int SECTION_TYPE = -1000;

    private final Context context;
    private final RecyclerView.Adapter baseAdapter;
    /**
     * Layout inflated for each title row, and the id of its TextView that receives the title.
     */
    private final int sectionResourceId;
    private final int textResourceId;
    /**
     * Sorted by firstPosition, with sectionedPosition filled in, by setSections.
     */
    private final List<Section> sections = new ArrayList<>();

    public SimpleSectionedAdapter(Context context, RecyclerView.Adapter baseAdapter) {
        this(context, baseAdapter, R.layout.list_item_section, android.R.id.title);
    }

    public SimpleSectionedAdapter(Context context, RecyclerView.Adapter baseAdapter, int sectionResourceId, int textResourceId) {
        this.context = context;
        this.baseAdapter = baseAdapter;
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        // Any change below shifts the headers, so the whole list is redrawn.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public static class Section {
        private final int firstPosition;
        private final CharSequence title;
        /**
         * The title's row in the combined list: firstPosition plus the number of sections sorted
         * before it.
         */
        private int sectionedPosition;

        /**
         * @param firstPosition the wrapped adapter's position the title goes before
         */
        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    /**
     * Replaces the sections. A section past the end of the wrapped adapter is shown once the
     * adapter grows to reach it.
     */
    public void setSections(List<Section> newSections) {
        sections.clear();
        // The caller's Section objects are stored and get their sectionedPosition written below.
        sections.addAll(newSections);
        // Collections.sort is stable, so sections with the same firstPosition keep their given
        // order and take consecutive rows.
        Collections.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.firstPosition < b.firstPosition ? -1 : (a.firstPosition == b.firstPosition ? 0 : 1);
            }
        });
        int offset = 0;
        for (Section section : sections) {
            // Sections at base positions 0 and 3 get rows 0 and 4; with 5 base items the list
            // reads title, 0, 1, 2, title, 3, 4.
            section.sectionedPosition = section.firstPosition + offset;
            offset++;
        }
        notifyDataSetChanged();
    }

    private Section getSectionAt(int position) {
        int baseCount = baseAdapter.getItemCount();
        for (Section section : sections) {
            // A section at exactly baseCount is shown, as a title after the last row; only those
            // further out are skipped.
            if (section.sectionedPosition == position && section.firstPosition <= baseCount) {
                return section;
            }
        }
        return null;
    }

    public boolean isSectionHeaderPosition(int position) {
        return getSectionAt(position) != null;
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        // Subtracts one for each title at or before the row, stopping at the first later title,
        // which relies on the sorted list. With titles on rows 0 and 4, row 5 maps to 5 - 2 = 3.
        int offset = 0;
        for (Section section : sections) {
            if (section.sectionedPosition > sectionedPosition) {
                break;
            }
            offset--;
        }
        return sectionedPosition + offset;
    }

    @Override
    public int getItemCount() {
        int baseCount = baseAdapter.getItemCount();
        int count = baseCount;
        for (Section section : sections) {
            // Same visibility rule as getSectionAt, so the count matches the titles actually
            // shown.
            if (section.firstPosition <= baseCount) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Title rows are checked first, so the wrapped adapter is asked only about its own rows.
        return isSectionHeaderPosition(position) ? SECTION_TYPE : baseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(context).inflate(sectionResourceId, parent, false);
            return new SectionViewHolder(view, textResourceId);
        }
        // Any other type is created by the wrapped adapter with that type unchanged.
        return baseAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionAt(position);
        // The cast below holds because title rows have SECTION_TYPE and so were created as a
        // SectionViewHolder.
        if (section != null) {
            ((SectionViewHolder) holder).title.setText(section.getTitle());
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }
}
