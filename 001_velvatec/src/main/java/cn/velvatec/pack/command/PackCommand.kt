/*
 * Fixes the command name "package" for subclasses and forwards their permission level to
 * BaseCommand.
 */
package cn.velvatec.pack.command

import cn.velvatec.tools.command.BaseCommand

abstract class PackCommand(permissionLevel: Int) :
    BaseCommand("package", permissionLevel)
