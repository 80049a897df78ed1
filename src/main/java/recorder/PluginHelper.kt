package recorder

/** RecorderPlugin's companion; its static members serve in its place. */
class PluginHelper
