-- Report data (ids 1000-1999): cards of org 1 (categories 3 and 5) and org 2 (category 3) over 2026-11 and
-- 2026-12. Each financial card row is valid from its business period up to (not including) its end period.
-- Card 1102 is fully cleared in 2026-12 (clear bill 1301); card 1101 is split in 2026-12 (split bill 1401),
-- giving new card 1103; card 1101's December depreciation was adjusted from 100 to 120 (bill 1501).
UPDATE t_fa_assetcategory SET flevel = 1 WHERE fid IN (1, 4, 6);
UPDATE t_fa_assetcategory SET flevel = 2 WHERE fid IN (2, 5);
UPDATE t_fa_assetcategory SET flevel = 3 WHERE fid = 3;
INSERT INTO t_fa_card_real (fid, fnumber, fmasterid, forgid, fassetcatid, fassetname, fisbak, fbillstatus) VALUES
(1101, 'R1101', 1101, 1, 3, 'Office tower', '0', 'C'),
(1102, 'R1102', 1102, 1, 5, 'Drill set', '0', 'C'),
(1103, 'R1103', 1103, 1, 3, 'Tower annex', '0', 'C'),
(1111, 'R1111', 1111, 2, 3, 'Branch office', '0', 'C');
INSERT INTO t_fa_card_fin (fid, fnumber, forg, fdepreuseid, fassetbookid, fperiodid, fbizperiodid, fendperiodid, fclearperiodid,
  fassetcatid, frealcardid, frealcardmasterid, fdepremethodid, fcurrencyid, foriginalval, faccumdepre, fdecval, fpreresidualval,
  fpreusingamount, fdepredamount, fmonthdepre, faddupyeardepre, fnetworth, fnetamount, fmonthdeprerate, fmonthorigvalchg,
  fmonthaccumdeprechg, fmonthdeprechg, fisneeddepre, fbillstatus, ffinaccountdate) VALUES
(1201, 'F1101', 1, 1, 1, 202501, 202611, 202612, 0, 3, 1101, 1101, 1, 1, 12000, 2000, 0, 480, 120, 20, 100, 1100, 10000, 10000, 0.0083, 0, 0, 0, '1', 'C', '2025-01-01 00:00:00'),
(1202, 'F1101', 1, 1, 1, 202501, 202612, 99999999, 0, 3, 1101, 1101, 1, 1, 8000, 1400, 0, 320, 120, 21, 100, 1200, 6600, 6600, 0.0083, -4000, 0, 0, '1', 'C', '2025-01-01 00:00:00'),
(1203, 'F1102', 1, 1, 1, 202501, 202611, 202612, 0, 5, 1102, 1102, 1, 1, 6000, 600, 0, 180, 60, 6, 50, 550, 5400, 5400, 0.0083, 0, 0, 0, '1', 'C', '2025-01-01 00:00:00'),
(1204, 'F1102', 1, 1, 1, 202501, 202612, 99999999, 202612, 5, 1102, 1102, 1, 1, 6000, 650, 0, 180, 60, 7, 50, 600, 5350, 5350, 0.0083, 0, 0, 0, '1', 'C', '2025-01-01 00:00:00'),
(1205, 'F1103', 1, 1, 1, 202501, 202612, 99999999, 0, 3, 1103, 1103, 1, 1, 4000, 700, 0, 160, 120, 21, 0, 0, 3300, 3300, 0.0083, 4000, 0, 0, '1', 'C', '2026-12-01 00:00:00'),
(1211, 'F1111', 2, 1, 2, 202501, 202611, 202612, 0, 3, 1111, 1111, 1, 1, 24000, 4000, 0, 960, 240, 20, 200, 2200, 20000, 20000, 0.0083, 0, 0, 0, '1', 'C', '2025-01-01 00:00:00'),
(1212, 'F1111', 2, 1, 2, 202501, 202612, 99999999, 0, 3, 1111, 1111, 1, 1, 24000, 4200, 0, 960, 240, 21, 200, 2400, 19800, 19800, 0.0083, 0, 0, 0, '1', 'C', '2025-01-01 00:00:00');
INSERT INTO t_fa_clrbill (fid, forgid, fclearperiodid, fbillstatus) VALUES (1301, 1, 202612, 'C');
INSERT INTO t_fa_clrbillentry_d (fentryid, fid, fseq, frealcardid, fdepreuseid, faddupdepre, fassetvalue, fdecval, fnetamount, fisclearall) VALUES
(1302, 1301, 1, 1102, 1, 650, 6000, 0, 5350, '1');
INSERT INTO t_fa_assetsplitbill (fid, forgid, fsplitperiod, fbillstatus) VALUES (1401, 1, 202612, 'C');
INSERT INTO t_fa_assetsplitentry (fentryid, fid, fseq, frealcardid, faccumdepre) VALUES (1402, 1401, 1, 1101, 2100);
INSERT INTO t_fa_assetsplitentry_d (fdetailid, fentryid, frealcardid, faccumdepre) VALUES (1403, 1402, 1101, 1400), (1404, 1402, 1103, 700);
INSERT INTO t_fa_depreadjustbill (fid, forgid, fdepreuseid, fperiodid, fbillstatus) VALUES (1501, 1, 1, 202612, 'C');
INSERT INTO t_fa_depreadjustentry (fentryid, fid, fseq, frealcardid, fbfrdepreamount, faftdepreamount) VALUES (1502, 1501, 1, 1101, 100, 120);
