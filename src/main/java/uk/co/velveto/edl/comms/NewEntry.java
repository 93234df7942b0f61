/*
 * Declares an empty class in this package, with no fields or behaviour.
 */
package uk.co.velveto.edl.comms;

public class NewEntry 
{
}
