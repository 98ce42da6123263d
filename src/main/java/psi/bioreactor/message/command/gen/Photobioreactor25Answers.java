/*
 * Holds the answer codes as short compile-time constants under the same names, values and headings
 * as Photobioreactor100Answers. The two classes are independent, so a change to one leaves the
 * other unchanged. Values 100 to 116 are basic replies, and the span 130 to 500 holds the error
 * groups plus 301 and 400. Values 2001 to 2300 are component replies, 10000 and 10001 special
 * codes, and 11000 to 11206 notifications. Every 2000-range code equals a code in
 * Photobioreactor100Commands plus 1000.
 */
package psi.bioreactor.message.command.gen;

final public class Photobioreactor25Answers {

  ///error responses
  public static final short EEPROM_ERROR = 300;
  /**
   * Component error codes span 300 to 310, and UNSUPPORTED_SERIAL_SPEED (301), listed under other
   * responses, falls inside this span between EEPROM_ERROR and NO_SUCH_COMPONENT.
   */
  public static final short NO_SUCH_COMPONENT = 302;
  public static final short OVERFLOW = 303;
  public static final short NO_SENSOR = 304;
  public static final short NOT_CALIBRATED = 305;
  public static final short CALCULATION_ERROR = 306;
  public static final short OUT_OF_RANGE = 307;
  public static final short REGRESSION_WARNING = 308;
  public static final short FRAM_ERROR = 310;
  //response to calibration command
  public static final short CALIBRATION_RESPONSE = 400;
  //basic responses
  public static final short OK = 100;
  public static final short STRING = 101;
  public static final short BOOL = 102;
  public static final short UINT8 = 110;
  public static final short UINT16 = 111;
  public static final short UINT32 = 112;
  public static final short INT8 = 113;
  public static final short INT16 = 114;
  public static final short INT32 = 115;
  public static final short FLOAT = 116;
  //communication error responses
  public static final short ERROR = 130;
  public static final short LOST_RESPONSE = 140;
  //processing related error responses
  public static final short NO_SUCH_COMMAND = 200;
  public static final short MALFORMED_STRUCT = 201;
  //i2c communication error responses
  public static final short I2C_COMUNICATION_ERROR = 500;

  //special return codes
  public static final short BUSY = 10000;
  /**
   * READY follows BUSY at 10001; the two sit alone between the component replies and the
   * notifications that start at 11000.
   */
  public static final short READY = 10001;

  //other responses
  public static final short UNSUPPORTED_SERIAL_SPEED = 301;
  public static final short TR_SETTINGS = 2081;
  public static final short TR_FW_INFO = 2193;
  public static final short PUMP_INFO = 2221;
//asynchro notifications
  public static final short TEMP_CHANGE = 11000;
  public static final short LIGHT_CHANGE = 11001;
  public static final short PROTOCOL_CHANGE = 11003;
  public static final short ERROR_REGISTER = 11004;
  public static final short OD_CALIBRATION_CHANGE = 11006;
//actinic light responses
  public static final short ACTINIC_LIGHT_SETTINGS = 2001;
  public static final short LIGHT_CALIBRATION = 2006;
//actinic pulse
  public static final short ACTINIC_PULSE_SETTINGS = 2010;
//external light responses
  public static final short EXT_LIGHT_SETTINGS = 2038;
//asynchro external lighting responses
  public static final short EXT_LIGHT_CHANGE = 11202;
  public static final short ACTINIC_PULSE_STATE_CHANGE = 11203;
//flm responses
  public static final short FLM_SATURATION = 2020;
  public static final short FLM_MEASURING = 2041;
//pwm responses
  public static final short PWM_SETTINGS = 2060;
//ft responses
  public static final short FT = 2110;
  //od responses
  public static final short OD = 2123;
  public static final short OD_LED_TYPES = 2128;
  //qy responses
  public static final short QY = 2130;
  //transmitter response
  public static final short O2H2_CALIBRATION = 2143;
  public static final short TR_REG_INFO = 2194;
  public static final short TR_OUTPUT = 2196;
  //optical detector response
  public static final short OPT_DET_CONSTS = 2280;
  public static final short OPT_DET_VALUE = 2300;
  //i2c related async notifications
  public static final short I2C_ERROR = 11200;
  public static final short H202_POLARITY_CHANGE = 11201;

  /**
   * Notifications 11200 to 11206 run consecutively across three headings: the two I2C codes, the
   * external light and pulse changes listed earlier, and these three.
   */
  public static final short FLM_SATURATION_CHANGE = 11204;
  public static final short FLM_MEASURING_CHANGE = 11205;
  public static final short PWM_CHANGE = 11206;
  //SW layer responses
  public static final short PAR = 2200;
  /**
   * FLUID_PRESSURE (2290) and PAR (2200) pair only with codes found in Photobioreactor100Commands,
   * namely GET_FLUID_PRESSURE 1290 and GET_PAR_S 1200, not with any code in
   * Photobioreactor041Commands.
   */
  public static final short FLUID_PRESSURE = 2290;
}
