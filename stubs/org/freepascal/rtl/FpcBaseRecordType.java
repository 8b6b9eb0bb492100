package org.freepascal.rtl;

/**
 * Small replacement of the Pascal runtime for the translated code: the common base of Pascal
 * records. Each record class copies itself with its own fpcDeepCopy.
 */
public class FpcBaseRecordType
{
}
