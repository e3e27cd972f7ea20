/* Stand-in for GTNHMixins (the mixin loader of the game's mod pack). */
package com.gtnewhorizon.gtnhmixins;

import java.util.List;
import java.util.Set;

public interface IEarlyMixinLoader {
    String getMixinConfig();
    List<String> getMixins(Set<String> loadedCoreMods);
}
