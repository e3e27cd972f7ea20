/* Stand-in for Forge Mod Loader 1.7.10: the coremod (loading plugin) contract. */
package cpw.mods.fml.relauncher;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * FML's real interface also declares Name, DependsOn and SortingIndex annotations.
 */
public interface IFMLLoadingPlugin {
    String[] getASMTransformerClass();
    String getModContainerClass();
    String getSetupClass();
    void injectData(Map<String, Object> data);
    String getAccessTransformerClass();

    @Retention(RetentionPolicy.RUNTIME)
    @interface MCVersion { String value() default ""; }

    @Retention(RetentionPolicy.RUNTIME)
    @interface TransformerExclusions { String[] value() default ""; }
}
