/*
 * Lays out up to ten icon resources in a TableLayout grid whose shape depends on the icon count.
 * setIcons picks a preset IconGrid, then fills its rows and columns with ImageViews and leaves
 * cells marked -1 blank.
 */
package fennevio.apps.blacklist.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

public class IconsPanel extends TableLayout
{

    public IconsPanel(Context context)
    {
        super(context);
    }

    public IconsPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {

    }

    /**
     * Describes one preset: the grid size and, in column-major order, which icon goes in each
     * cell.
     */
    private static class IconGrid
    {
        int columns;
        int rows;
        int[] indices;

        IconGrid(int columns, int rows, int ... indices)
        {
            this.columns = columns; this.rows = rows;
            this.indices = indices;
        }
    }

    public void setIcons(ArrayList<Integer> icons)
    {
        // Old rows are removed first, so a null or empty list leaves the panel empty.
        removeAllViews();
        if (icons == null || icons.size() == 0)
            return;

        IconGrid grid = null;

        // -1 marks an empty cell
        switch (icons.size())
        {
            case 1: grid = new IconGrid(1, 1,   0); break;
            case 2: grid = new IconGrid(1, 2,   0, 1); break;
            case 3: grid = new IconGrid(2, 2,  -1,  0, 1, 2); break;
            case 4: grid = new IconGrid(2, 2,   0, 1, 2, 3); break;
            case 5: grid = new IconGrid(3, 2,  -1, 0, 1, 2, 3, 4); break;
            case 6: grid = new IconGrid(3, 2,   0, 1, 2, 3, 4, 5); break;
            case 7: grid = new IconGrid(4, 2,  -1, 0, 1, 2, 3, 4, 5, 6); break;
            case 8: grid = new IconGrid(4, 2,   0, 1, 2, 3, 4, 5, 6, 7); break;
            case 9: grid = new IconGrid(5, 2,  -1, 0, 1, 2, 3, 4, 5, 6, 7, 8); break;
            case 10: grid = new IconGrid(5, 2,  0, 1, 2, 3, 4, 5, 6, 7, 8, 9); break;
            // Counts above ten have no preset and throw a RuntimeException.
            default:
                throw new RuntimeException("More that 9 state icons does nto supported");
        }

        if (grid.indices == null)
            return;

        final Context ctx = getContext();

        for (int r = 0; r < grid.rows; r++)
        {
            TableRow row = new TableRow(ctx);
            addView(row);

            for (int c = 0; c < grid.columns; c++)
            {
                // Cells are read column-major. For 3 icons (2x2 with indices -1,0,1,2), cell r0c0
                // maps to slot 0 and stays blank, r1c0 takes icon 0, r0c1 takes icon 1 and r1c1
                // takes icon 2. So an odd count leaves the top-left corner empty.
                int index = r + (grid.rows * c);
                int iconIndex = grid.indices[index];
                TableRow.LayoutParams lp = row.generateLayoutParams((AttributeSet) null);
                lp.column = c;
                ImageView img = new ImageView(ctx);
                img.setPadding(2, 2, 2, 2);
                // Blank cells still get an ImageView, so every row keeps the same number of
                // columns.
                row.addView(img, lp);
                if (iconIndex >= 0)
                {
                    Integer icon = icons.get(iconIndex);
                    // A null list element leaves its cell blank instead of failing.
                    if (icon != null)
                        img.setImageResource(icon);
                }
            }
        }
    }
}
