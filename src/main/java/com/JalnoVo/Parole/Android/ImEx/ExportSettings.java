package com.JalnoVo.Parole.Android.ImEx;

import com.JalnoVo.Android.Tools.PreferenceStore;

/**general memory of export options*/
public class ExportSettings extends PreferenceStore {

  /**
   * Single shared instance; all activities read and write the same entries.
   */
  public final static ExportSettings instance = new ExportSettings();

  /**whether the option panel is shown*/
  public final BooleanEntry showOptions = new BooleanEntry("exportShowOptions", true, false);

  /**last export path*/
  public final StringEntry path = new StringEntry("exportPath", true, null);

  /**export all in ASCII*/
  public final BooleanEntry encodingAscii  = new BooleanEntry("exportEncodingAscii", true, false);

  //>>>CSV
  /**CSV: erste Zeile ist eine Beschriftungszeile. Standard EIN.*/
  public final BooleanEntry csvLabelLine   = new BooleanEntry("exportCSVlabelLine", true, true);
  /**CSV: leere Spalten*/
  public final BooleanEntry csvEmptyColumns= new BooleanEntry("exportCSVemptyColumns", true, false);

  /**
   * When true the delimiter is a tab and csvDelimiterChar is left aside; otherwise ";" by default.
   */
  public final BooleanEntry csvDelimiterTab=new BooleanEntry("exportCSVdelimiterTab", true, true);
  public final StringEntry  csvDelimiterChar=new StringEntry("exportCSVdelimiterChar", true, ";");

  /**line end: Unix \n instead of Windows \r\n*/
  public final BooleanEntry csvEolUnix     = new BooleanEntry("exportCSVeolUnix", true, true);

  /**
   * Escape mode as an integer, 0 by default; its meaning is set where CSV is written.
   */
  public final IntEntry     csvEscape      = new IntEntry("exportCSVescape", true, 0);
  //<<<CSV

  //>>>XML
  public final BooleanEntry xmlFlat        = new BooleanEntry("exportXmlFlat", true, false);

  public final BooleanEntry xmlDetails     = new BooleanEntry("exportXmlDetails", true, true);

  public final BooleanEntry xmlRelated     = new BooleanEntry("exportXmlRelated", true, false);

  /**mode for XML attachments*/
  public final IntEntry     xmlAttachments = new IntEntry("exportXmlAttachments", true, 1);
  //<<<XML

  //>>>BIN
  /**bin: Eintraege unter Knoten-Auswahl mitbinden? Standard EIN*/
  public final BooleanEntry binSubs        = new BooleanEntry("exportBinSubs", true, true);
  /**
   * Default on, like binSubs.
   */
  public final BooleanEntry binTop         = new BooleanEntry("exportBinTop", true, true);

  /**binary import algorithm*/
  public final IntEntry     importBinAlgorithm = new IntEntry("importBinAlgorithmus", true, 0);

  /**binary export algorithm*/
  public final IntEntry     exportBinAlgorithm=new IntEntry("exportBinAlgorithmus", true, 0);
  //<<<BIN
}
