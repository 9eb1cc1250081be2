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

/**
 * Reads the filter-list binary format field by field, so every read order here must mirror the
 * writer exactly; a single swapped or skipped field shifts all later reads.
 */
public final class FilterListReader extends StreamUtils
{

  /**
   * The item readers hold no state, so one shared instance of each serves every call.
   */
  private static TagReader tagReader = new TagReader();
  private static DomainReader domainReader = new DomainReader();
  private static RuleReader ruleReader = new RuleReader();
  private static RuleCategoryReader categoryReader = new RuleCategoryReader();
  private static RuleGroupReader groupReader = new RuleGroupReader();
  private static FilterSourceReader sourceReader = new FilterSourceReader();

  /**
   * A leading boolean flags presence: true means a FingerPrint follows, false means null and
   * nothing more is consumed.
   */
  public static FingerPrint readOption(DataInputStream dstream) throws IOException
  {
    if (dstream.readBoolean())
    {
      return FingerPrint.read(dstream);
    }
    
    return null;
  }

  /**
   * Same presence flag as readOption, returning null when the flag is false.
   */
  public static AnchorType readPattern(DataInputStream dstream) throws IOException
  {
    if (dstream.readBoolean())
    {
      return AnchorType.read(dstream);
    }
    
    return null;
  }

  /**
   * Returns null, not an empty list, when the presence flag is false; callers must handle both.
   */
  public static List<FilterPattern> readOptionalTags(DataInputStream dstream) throws IOException
  {
    if (dstream.readBoolean())
    {
      return readList(dstream, tagReader);
    }
    
    return null;
  }
  
  /**
   * Unlike readOptionalTags, no presence flag precedes this list.
   */
  public static List<FilterPattern> readTags(DataInputStream dstream) throws IOException
  {
    return readList(dstream, tagReader);
  }
  
  public static List<DomainRule> readDomains(DataInputStream dstream) throws IOException
  {
    return readList(dstream, domainReader);
  }
  
  public static ArrayList<FilterRule> readRules(DataInputStream dstream) throws IOException
  {
    return readList(dstream, ruleReader);
  }

  public static ArrayList<DomainSelectorRule> readCategories(DataInputStream dstream) throws IOException
  {
    return readList(dstream, categoryReader);
  }

  public static ArrayList<FilterEntry> readRuleGroups(DataInputStream dstream) throws IOException
  {
    return readList(dstream, groupReader);
  }
  
  public static List<FilterList> readSources(DataInputStream dstream) throws IOException
  {
    return readList(dstream, sourceReader);
  }
  
  static final class FilterSourceReader implements ItemReader
  {

    private FilterSourceReader()
    {
    }

    @Override
    public final StreamWritable read(DataInputStream dstream) throws IOException
    {
      // Field order is part of the format: flag, three strings, long, two strings, long, then
      // rules, categories and groups as nested lists.
      return new FilterList(dstream.readBoolean(),
          dstream.readUTF(),
          dstream.readUTF(),
          dstream.readUTF(),
          dstream.readLong(),
          dstream.readUTF(),
          dstream.readUTF(),
          dstream.readLong(),
          readRules(dstream),
          readCategories(dstream),
          readRuleGroups(dstream));
    }
    
  }

  static final class RuleGroupReader implements ItemReader
  {

    private RuleGroupReader()
    {
    }

    @Override
    public final StreamWritable read(DataInputStream dstream) throws IOException
    {
      // The FingerPrint and AnchorType here are read without the presence flags used by readOption
      // and readPattern.
      return new FilterEntry(readTags(dstream),
          FingerPrint.read(dstream),
          AnchorType.read(dstream),
          RequestFilter.read(dstream));
    }
    
  }

  static final class RuleCategoryReader implements ItemReader
  {

    private RuleCategoryReader()
    {
    }

    @Override
    public final StreamWritable read(DataInputStream dstream) throws IOException
    {
      // The two domain lists are read back to back, so their order must match how they were
      // written.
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
      return new DomainRule(dstream.readUTF());
    }
  }

  static final class TagReader implements ItemReader
  {

    private TagReader()
    {
    }

    @Override
    public final StreamWritable read(DataInputStream dstream) throws IOException
    {
      return new FilterPattern(dstream.readUTF());
    }
  }
}
