/*
 * Parameter data types; CommandParam sends them by ordinal, so their order matters.
 */
package psi.bioreactor.core.command;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum CommandParamType {
    STRING, UINT32, INT32, UINT16, INT16, UINT8, INT8, BOOL, FLOAT, PAGE256;
}
