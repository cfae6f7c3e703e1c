package world.leviathan.shaded.maxmind.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Get/setters need {@link MaxMindDbParameter @MaxMindDbParameter} or could use this approach to
 * reduce boilerplate.
 * 
 * Every parameter needs to be named, but this allows for immutable classes.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MaxMindDbConstructor {

}
