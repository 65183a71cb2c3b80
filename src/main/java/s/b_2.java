/*
 * Holds one custom attribute value, where the type code b decides which field (c, d, e, f or g)
 * carries it. The static method a reads one attribute set from a parser and, when both a name and
 * a value are found, puts a new entry into the map under that name. Method b stores a value into
 * the field chosen by n.h_2.a(b). The copy constructor keeps only the source's type code and takes
 * its value from obj.
 */
package s;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.util.Xml;

import java.util.HashMap;

public final class b_2 {
    public int g;
    public boolean f;
    public String e;
    public boolean a = false;
    public int b;
    public float d;
    public int c;

    public b_2() {
    }

    /**
     * Only the type code is copied and a is reset to false, so obj must have the Java type that
     * this type code expects.
     */
    public b_2(b_2 source, Object obj) {
        this.a = false;
        this.b = source.b;
        b(obj);
    }

    // Reads one custom attribute from XML and stores it in the map under its name.
    public static void a(Context context, XmlResourceParser xmlResourceParser, HashMap hashMap) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(Xml.asAttributeSet(xmlResourceParser), r_2.d);
        int indexCount = obtainStyledAttributes.getIndexCount();
        String name = null;
        int type = 0;
        boolean isMethod = false;
        Object value = null;
        // When several attributes set the name or the value, the last one read wins; each value
        // branch also sets type, so type always matches the stored value.
        for (int index = 0; index < indexCount; index++) {
            int attr = obtainStyledAttributes.getIndex(index);
            if (attr == 0) {
                name = obtainStyledAttributes.getString(attr);
                if (name != null && name.length() > 0) {
                    // Only the first letter is upper-cased, so textColor is stored as TextColor.
                    name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                }
            } else if (attr == 10) {
                name = obtainStyledAttributes.getString(attr);
                isMethod = true;
            } else if (attr == 1) {
                value = Boolean.valueOf(obtainStyledAttributes.getBoolean(attr, false));
                type = 6;
            } else if (attr == 3) {
                value = Integer.valueOf(obtainStyledAttributes.getColor(attr, 0));
                type = 3;
            } else if (attr == 2) {
                value = Integer.valueOf(obtainStyledAttributes.getColor(attr, 0));
                type = 4;
            } else if (attr == 7) {
                // The dimension is read in pixels, then scaled as dp by applyDimension unit 1
                // (COMPLEX_UNIT_DIP); at density 2, a read value of 10 becomes 20.
                value = Float.valueOf(TypedValue.applyDimension(1, obtainStyledAttributes.getDimension(attr, 0.0f), context.getResources().getDisplayMetrics()));
                type = 7;
            } else if (attr == 4) {
                value = Float.valueOf(obtainStyledAttributes.getDimension(attr, 0.0f));
                type = 7;
            } else if (attr == 5) {
                value = Float.valueOf(obtainStyledAttributes.getFloat(attr, Float.NaN));
                type = 2;
            } else if (attr == 6) {
                value = Integer.valueOf(obtainStyledAttributes.getInteger(attr, -1));
                type = 1;
            } else if (attr == 9) {
                value = obtainStyledAttributes.getString(attr);
                type = 5;
            } else if (attr == 8) {
                int resourceId = obtainStyledAttributes.getResourceId(attr, -1);
                // A value that is not a resource reference falls back to a plain integer, and -1
                // remains if neither is present.
                if (resourceId == -1) {
                    resourceId = obtainStyledAttributes.getInt(attr, -1);
                }
                value = Integer.valueOf(resourceId);
                type = 8;
            }
        }
        // An entry missing a name or a value is dropped, and an entry with a name already in the
        // map replaces the earlier one.
        if (name != null && value != null) {
            b_2 attribute = new b_2();
            attribute.b = type;
            attribute.a = isMethod;
            attribute.b(value);
            hashMap.put(name, attribute);
        }
        obtainStyledAttributes.recycle();
    }

    public final void b(Object obj) {
        // The switch uses the index returned by n.h_2.a, not the raw type code; a value whose Java
        // type does not match its case throws ClassCastException.
        switch (n.h_2.a(this.b)) {
            case 0:
            case 7:
                this.c = ((Integer) obj).intValue();
                return;
            case 1:
                this.d = ((Float) obj).floatValue();
                return;
            case 2:
            case 3:
                this.g = ((Integer) obj).intValue();
                return;
            case 4:
                this.e = (String) obj;
                return;
            case 5:
                this.f = ((Boolean) obj).booleanValue();
                return;
            case 6:
                this.d = ((Float) obj).floatValue();
                return;
            default:
                return;
        }
    }
}
