/*
 * Checks that each field of R names a resource the packaged res defines at exactly that id, or,
 * for a field whose id resolves to nothing, that no resource of that name exists anywhere.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each resource that the packaged res defines stands at the id that the committed R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void definedResourcesKeepTheirRIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int defined = 0;
        for (Class<?> type : R.class.getClasses()) {
            // R.styleable holds int arrays and attribute indexes, not resource ids, so it is
            // skipped.
            if (type == R.styleable.class)
                continue;
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                int byName = res.getIdentifier(field.getName(), type.getSimpleName(), "com.almero.app.tdmb");
                String name;
                try {
                    name = res.getResourceName(id);
                } catch (Resources.NotFoundException e) {
                    // The field's id is not in the res; a lookup by name must then also return 0,
                    // meaning the resource is not defined at some other id.
                    assertEquals(type.getSimpleName() + "/" + field.getName() + " defined at another id", 0, byName);
                    continue;
                }
                assertEquals("com.almero.app.tdmb:" + type.getSimpleName() + "/" + field.getName(), name);
                assertEquals(name, id, byName);
                defined++;
            }
        }
        // Guards against passing on an R that yields no resource at all.
        assertTrue(defined > 0);
    }
}
