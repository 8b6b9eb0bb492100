/*
 * Declares only an empty final class, with no fields or methods.
 */
package ObnoRix.Office;

public final class OfficeBBoxJava
{
}
