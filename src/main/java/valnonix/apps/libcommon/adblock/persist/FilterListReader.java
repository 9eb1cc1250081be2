/*
 * Decodes saved filter lists from a DataInputStream. Each public list method hands a shared reader
 * object to the inherited readList, and the nested readers build one item each. The readers call
 * back into these static methods for nested lists, so a FilterList is decoded depth-first: first
 * its rules, then its selector rules, then its whitelist entries with their patterns. The
 * readOptional methods first read a boolean and return null when it is false; the other methods
 * assume the data is present. A stream that ends early surfaces as an EOFException from
 * DataInputStream.
 */
package valnonix.apps.libcommon.adblock.persist;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.adblock.filter.AnchorType;
import valnonix.apps.libcommon.adblock.filter.DomainRule;
import valnonix.apps.libcommon.adblock.filter.DomainSelectorRule;
import valnonix.apps.libcommon.adblock.filter.FilterEntry;
import valnonix.apps.libcommon.adblock.filter.FilterList;
import valnonix.apps.libcommon.adblock.filter.FilterPattern;
import valnonix.apps.libcommon.adblock.filter.FilterRule;
import valnonix.apps.libcommon.adblock.filter.FingerPrint;
import valnonix.apps.libcommon.adblock.filter.RequestFilter;
import valnonix.apps.libcommon.serial.StreamUtils;
import valnonix.apps.libcommon.serial.StreamWritable;

public final class FilterListReader extends StreamUtils
{

  /**
   * These readers hold no state and are created once; the nested classes have private
   * constructors, so only FilterListReader can create instances of them.
   */
  private static PatternReader patternReader = new PatternReader();
  private static DomainReader domainReader = new DomainReader();
  private static RuleReader ruleReader = new RuleReader();
  private static SelectorRuleReader selectorRuleReader = new SelectorRuleReader();
  private static WhiteListEntryReader whiteListEntryReader = new WhiteListEntryReader();
  private static FilterListItemReader filterListItemReader = new FilterListItemReader();

  public static FingerPrint readOptionalFingerPrint(DataInputStream dstream) throws IOException
  {
    if (dstream.readBoolean())
    {
      return FingerPrint.read(dstream);
    }
    
    return null;
  }

  /**
   * Same presence flag as readOptionalFingerPrint, returning null when the flag is false.
   */
  public static AnchorType readOptionalAnchor(DataInputStream dstream) throws IOException
  {
    if (dstream.readBoolean())
    {
      return AnchorType.read(dstream);
    }
    
    return null;
  }

  /**
   * A false flag yields null rather than a list, so callers must check for null before using the
   * result.
   */
  public static List<FilterPattern> readOptionalPatterns(DataInputStream dstream) throws IOException
  {
    if (dstream.readBoolean())
    {
      return readList(dstream, patternReader);
    }
    
    return null;
  }
  
  /**
   * Unlike readOptionalPatterns, no presence flag precedes this list.
   */
  public static List<FilterPattern> readPatterns(DataInputStream dstream) throws IOException
  {
    return readList(dstream, patternReader);
  }
  
  public static List<DomainRule> readDomains(DataInputStream dstream) throws IOException
  {
    return readList(dstream, domainReader);
  }
  
  public static ArrayList<FilterRule> readRules(DataInputStream dstream) throws IOException
  {
    return readList(dstream, ruleReader);
  }

  public static ArrayList<DomainSelectorRule> readSelectorRules(DataInputStream dstream) throws IOException
  {
    return readList(dstream, selectorRuleReader);
  }

  public static ArrayList<FilterEntry> readWhiteListEntries(DataInputStream dstream) throws IOException
  {
    return readList(dstream, whiteListEntryReader);
  }
  
  /**
   * This is the top-level entry point: each item it reads is a complete FilterList built by
   * FilterListItemReader.
   */
  public static List<FilterList> readFilterLists(DataInputStream dstream) throws IOException
  {
    return readList(dstream, filterListItemReader);
  }
  
  static final class FilterListItemReader implements ItemReader
  {

    private FilterListItemReader()
    {
    }

    @Override
    public final StreamWritable read(DataInputStream dstream) throws IOException
    {
      // Field order is part of the format: flag, three strings, long, two strings, long, then
      // matching, cosmetic and whitelist rules as nested lists.
      return new FilterList(dstream.readBoolean(),
          dstream.readUTF(),
          dstream.readUTF(),
          dstream.readUTF(),
          dstream.readLong(),
          dstream.readUTF(),
          dstream.readUTF(),
          dstream.readLong(),
          readRules(dstream),
          readSelectorRules(dstream),
          readWhiteListEntries(dstream));
    }
    
  }

  /**
   * Each whitelist entry is read as a pattern list, a FingerPrint, an AnchorType and a
   * RequestFilter, in that order.
   */
  static final class WhiteListEntryReader implements ItemReader
  {

    private WhiteListEntryReader()
    {
    }

    @Override
    public final StreamWritable read(DataInputStream dstream) throws IOException
    {
      // The FingerPrint and AnchorType here are read without the presence flags used by readOptionalFingerPrint
      // and readOptionalAnchor.
      return new FilterEntry(readPatterns(dstream),
          FingerPrint.read(dstream),
          AnchorType.read(dstream),
          RequestFilter.read(dstream));
    }
    
  }

  static final class SelectorRuleReader implements ItemReader
  {

    private SelectorRuleReader()
    {
    }

    @Override
    public final StreamWritable read(DataInputStream dstream) throws IOException
    {
      // The order is a UTF selector string, two domain lists read back to back, then a boolean;
      // the constructor receives them by position, so the stored data must follow the same order.
      return new DomainSelectorRule(dstream.readUTF(),
          readDomains(dstream),
          readDomains(dstream),
          dstream.readBoolean());
    }
    
  }

  static final class RuleReader implements ItemReader
  {

    private RuleReader()
    {
    }

    @Override
    public final StreamWritable read(DataInputStream dstream) throws IOException
    {
      // The whole rule layout is left to FilterRule.read.
      return FilterRule.read(dstream);
    }
    
  }

  static final class DomainReader implements ItemReader
  {

    private DomainReader()
    {
    }

    @Override
    public final StreamWritable read(DataInputStream dstream) throws IOException
    {
      // readUTF reads a two-byte length followed by modified UTF-8 bytes, so each stored domain
      // string is limited to 65535 encoded bytes.
      return new DomainRule(dstream.readUTF());
    }
  }

  static final class PatternReader implements ItemReader
  {

    private PatternReader()
    {
    }

    @Override
    public final StreamWritable read(DataInputStream dstream) throws IOException
    {
      // Uses the same single-string layout as DomainReader, wrapped in a FilterPattern.
      return new FilterPattern(dstream.readUTF());
    }
  }
}
