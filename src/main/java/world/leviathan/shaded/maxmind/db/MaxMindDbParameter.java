package world.leviathan.shaded.maxmind.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Every parameter needs to be named if they are mapped to fields in the database
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MaxMindDbParameter {
    /**
     * The key in the data row that is mapped to this parameter.
     *
     * @return String that defines the name used by the database.
     */
    String name();
}
