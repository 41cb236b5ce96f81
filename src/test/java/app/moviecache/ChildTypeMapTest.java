/*
 * Checks that ChildTypeMap links each container box type to its child types along the moov-to-avcC
 * path. It also checks that AllBoxTypes covers the top-level and mapped types and matches
 * BoxTypeRegistry's codes one to one.
 */
package app.moviecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class ChildTypeMapTest {
    @Test
    public void mapsContainersToChildrenAndUnitesAllTypes() {
        ChildTypeMap map = new ChildTypeMap();
        // moov > trak > mdia > minf > stbl > stsd > avc1 > avcC
        assertTrue(((Set) map.get(MoovBox.class)).contains(TrakBox.class));
        assertTrue(((Set) map.get(TrakBox.class)).contains(MdiaBox.class));
        assertTrue(((Set) map.get(MdiaBox.class)).contains(MinfBox.class));
        assertTrue(((Set) map.get(MinfBox.class)).contains(StblBox.class));
        assertTrue(((Set) map.get(StblBox.class)).contains(StsdBox.class));
        assertTrue(((Set) map.get(StsdBox.class)).contains(Avc1Box.class));
        assertTrue(((Set) map.get(Avc1Box.class)).contains(AvcCBox.class));
        AllBoxTypes all = new AllBoxTypes();
        assertTrue(all.containsAll(BoxTypeRegistry.topLevelTypes()));
        // Every key of the map is a container type, so each one must also be in AllBoxTypes.
        assertTrue(all.containsAll(map.keySet()));
        // Every box type has its code, and no code names two types.
        assertEquals(BoxTypeRegistry.typeCodes.keySet(), all);
        // Mapping each code to a new String makes distinct compare code contents, so the count
        // equals the size only when no two types share a code.
        assertEquals(all.size(), BoxTypeRegistry.typeCodes.values().stream().map(String::new).distinct().count());
    }
}
