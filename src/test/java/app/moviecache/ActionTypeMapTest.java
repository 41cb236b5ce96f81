package app.moviecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class ActionTypeMapTest {
    @Test
    public void mapsContainersToChildrenAndUnitesAllTypes() {
        ActionTypeMap map = new ActionTypeMap();
        // moov > trak > mdia > minf > stbl > stsd > avc1 > avcC
        assertTrue(((Set) map.get(DataBox.class)).contains(CacheTypeC0.class));
        assertTrue(((Set) map.get(CacheTypeC0.class)).contains(CacheTypeF0.class));
        assertTrue(((Set) map.get(CacheTypeF0.class)).contains(CacheTypeN0.class));
        assertTrue(((Set) map.get(CacheTypeN0.class)).contains(CacheTypeM.class));
        assertTrue(((Set) map.get(CacheTypeM.class)).contains(CacheTypeE.class));
        assertTrue(((Set) map.get(CacheTypeE.class)).contains(CacheEventAlpha.class));
        assertTrue(((Set) map.get(CacheEventAlpha.class)).contains(CacheBaseH.class));
        AllEventTypes all = new AllEventTypes();
        assertTrue(all.containsAll(EventTypeRegistry.baseTypes()));
        assertTrue(all.containsAll(map.keySet()));
        // Every box type has its code, and no code names two types.
        assertEquals(EventTypeRegistry.typeCodes.keySet(), all);
        assertEquals(all.size(), EventTypeRegistry.typeCodes.values().stream().map(String::new).distinct().count());
    }
}
